/*
 * Resolves extension class names from ErStdConfig and calls them by reflection, so other code can
 * hook in without a compile-time dependency. Each call loads the configured class, creates a fresh
 * instance and invokes the named method. Reflective failures are logged, not thrown, and the
 * value-returning methods answer "-1" when nothing is configured or the call fails.
 */
package yrpg.slm.ebgt.plugin.form;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.invoice.ErStdConfig;

public class ErExpandServiceFacade {
	private static Log logger = LogFactory.getLog(ErExpandServiceFacade.class);
	
	/**
	 * This instance is created eagerly, and the private constructor leaves get as the only way to
	 * obtain it.
	 */
	private static final ErExpandServiceFacade facade = new ErExpandServiceFacade();
	
	private ErExpandServiceFacade() {}
	
	public static ErExpandServiceFacade get() {
		return facade;
	}
	
	public Object invokeExtService(String serviceName, String methodName, Object[] params, Class<?>[] paramterTypes) {
		String extClazz = ErStdConfig.get(serviceName);
        if (StringUtils.isNotBlank(extClazz)) {
        	try {
				Class<?> clazz = Class.forName(extClazz);
				// The extension class needs a public no-argument constructor; a target method with
				// a void return yields null here, not "-1".
				return clazz.getMethod(methodName, paramterTypes).invoke(clazz.newInstance(), params);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
					| NoSuchMethodException | SecurityException | InstantiationException | ClassNotFoundException e) {
				logger.error(String.format("extService 【%s】 error:", methodName), e);
			}
        }
        // Callers can only read "-1" as the marker for no extension, so an extension that itself
        // returns "-1" looks the same as a missing one.
        return "-1";
	}
	
	/**
	 * 扩展服务initNewDataMap
	 * @param view 表单视图
	 * @param billMap 单据数据
	 */
	public void invokeInitNewDataMap(IFormView view, Map<String, Object> billMap) {
		String extClazz = ErStdConfig.get("ext.service.er");
		if(StringUtils.isNotBlank(extClazz)){
			try {
				Class<?> clazz = Class.forName(extClazz);
				clazz.getMethod("initNewDataMap", IFormView.class, Map.class)
					 .invoke(clazz.newInstance(), view, billMap);
			} catch ( IllegalAccessException | IllegalArgumentException | InvocationTargetException
					| NoSuchMethodException | SecurityException | InstantiationException | ClassNotFoundException  e) {
				logger.error("extService error:", e);
			}
		}
	}
	
	/**
	 * 提供差旅相关接口的扩展
	 * @param method 某个接口的方法
	 * @param args 方法参数
	 * @param constructorParams 构造参数
	 * @return 扩展方法的返回值，未配置或调用失败时返回"-1"
	 */
	public Object invokeTripStdService(Method method, Object[] args, Object... constructorParams) {
		// The config key is the interface method name with the IErTripStdService. prefix; for
		// example, a method named foo is looked up under IErTripStdService.foo.
		String extServiceName = ErStdConfig.get("IErTripStdService."+method.getName());
		if(StringUtils.isNotBlank(extServiceName)) {
			try {
				Class<?> extCls = Class.forName(extServiceName);
				Constructor<?> constructor = extCls.getConstructor(DynamicObject.class, Map.class);
				// constructorParams must be a DynamicObject followed by a Map to fit the
				// constructor found above; any other shape falls into the logged-error path and
				// returns "-1".
				Object extInstance = constructor.newInstance(constructorParams);
				Method extMethod = extCls.getMethod(method.getName(), method.getParameterTypes());
				return extMethod.invoke(extInstance, args);
			} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
					| IllegalArgumentException | InvocationTargetException | ClassNotFoundException e) {
				logger.error("extService error:", e);
			}
		}
		return "-1";
	}
}
