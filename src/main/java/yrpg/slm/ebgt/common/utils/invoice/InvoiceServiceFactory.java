/*
 * Hands out one cached instance per requested class, kept in a static map and guarded by one lock.
 * Classes listed in invoiceServiceInterfaces get their implementation from the single enabled,
 * audited er_invoicecloudprovider record, which is re-read on every call. The cached instance is
 * replaced when the configured class name changes and dropped when the record no longer lists the
 * interface. Any other class is created once through its no-argument constructor.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 发票云服务工厂类
 */
public class InvoiceServiceFactory {

    private static Log logger = LogFactory.getLog(InvoiceServiceFactory.class);

    /**
     * Keyed by the requested class; the value is the instance returned for it.
     */
    private static final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();

    private static Object lock = new Object();

    /**
     * Filled once in the static block. Only classes in this set are resolved through the provider
     * record.
     */
    private static Set<Class<?>> invoiceServiceInterfaces = new HashSet<>(3);

    static {
        // 由发票云服务商配置（er_invoicecloudprovider）提供实现的服务接口
        invoiceServiceInterfaces.add(CommonInvoiceService.class);
    }

    public InvoiceServiceFactory(){
        throw new RuntimeException("factory couldn't be instanced...");
    }

    public static <T> T getSingletonService(Class<T> clazz){

        // The whole check-and-create runs under the lock, so two callers cannot create competing
        // instances for one class.
        synchronized (lock){
            if(invoiceServiceInterfaces.contains(clazz)){
                try {
                    updateServiceFromConfig(clazz);
                } catch (IllegalAccessException | ClassNotFoundException | InstantiationException e) {
                    logger.error(e);
                    // Reflection failures are logged and rethrown as KDBizException. The
                    // RuntimeException from the provider count check is not caught and propagates
                    // as is.
                    throw new KDBizException(e.getCause(), new ErrorCode("0", e.getMessage()), e);
                }
            }else{
                try {
                    if(!services.containsKey(clazz)){
                        // Needs an accessible no-argument constructor. Later calls reuse the
                        // stored instance.
                        services.put(clazz, clazz.newInstance());
                    }
                } catch (IllegalAccessException | InstantiationException e) {
                    logger.error(e);
                    throw new KDBizException(e.getCause(), new ErrorCode("0", e.getMessage()), e);
                }
            }
        }

        // The read happens outside the lock. It can return null for a configured interface whose
        // provider record has no entry or no implementation class for it.
        return (T)services.get(clazz);
    }

    private static void updateServiceFromConfig(Class clazz) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        QFilter qFilter = QFilter.of("enable=? and status=?", "1", "C");//启用状态且已审核
        Map<Object, DynamicObject> serviceDOFromCache = BusinessDataServiceHelper.loadFromCache("er_invoicecloudprovider", new QFilter[]{qFilter});
        // Exactly one provider record must match. A null result is reported as a count of 0.
        if(serviceDOFromCache == null || serviceDOFromCache.size() != 1){
            throw new RuntimeException(String.format(
                    ResManager.loadKDString("可用的发票云服务商有且只能有一个，当前服务商数量：%s", "InvoiceServiceFactory_2", "fi-er-business", new Object[0]), serviceDOFromCache == null ? 0:serviceDOFromCache.size()));
        }

        DynamicObject serviceDO = serviceDOFromCache.values().iterator().next();
        DynamicObjectCollection serviceEntrys = serviceDO.getDynamicObjectCollection("invoiceserviceentry");
        // Maps service interface name to implementation class name. Duplicate service names make
        // toMap throw IllegalStateException.
        Map<String, String> serviceMap = serviceEntrys.stream().collect(Collectors.toMap(entryx->entryx.getString("servicename"), entryx->entryx.getString("serviceclass")));
        // An interface the provider no longer lists loses its cached instance, so the caller gets
        // null.
        if(!serviceMap.containsKey(clazz.getName()) && services.containsKey(clazz)){
            services.remove(clazz);
        }
        for(Map.Entry<String,String> entry : serviceMap.entrySet()){
            if(StringUtils.isBlank(entry.getKey())){
                continue;
            }
            // Only the entry for the requested interface is processed.
            if(!StringUtils.equals(clazz.getName(), entry.getKey())){
                continue;
            }

            //如果实例已存在，并且类型没有改变，则不更新实例
            Class serviceInterfaceClass = Class.forName(entry.getKey());
            // The existing instance is kept when its class name equals the configured one, so a
            // call normally creates nothing.
            if(services.containsKey(serviceInterfaceClass) && StringUtils.equals(services.get(serviceInterfaceClass).getClass().getName(), entry.getValue())){
                continue;
            }

            String implClassName = entry.getValue();
            // An empty implementation name leaves any existing instance in place. Otherwise a new
            // instance of the named class replaces it.
            if(StringUtils.isNotEmpty(implClassName)){
                services.put(Class.forName(entry.getKey()), Class.forName(implClassName).newInstance());
            }
        }

    }

}
