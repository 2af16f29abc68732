/*
 * Static helpers for the platform's ORM and metadata layer: building select-field strings from
 * entity metadata, cutting large collections into batches, locating accounting periods in
 * bd_period, and thin wrappers around load, save, query and raw SQL calls. The field-list builders
 * and the full-load helpers all read every field key of the entity type from metadata and join
 * them with commas. The period helpers share one pattern: load the current period by primary key,
 * keep its period type and non-adjustment periods, then sort by year and number to pick its
 * neighbours. No state is kept between calls, and the batch size is read from the
 * yrpg.slm.exp.batchnum system property on every call.
 */
package yrpg.slm.ebgt.common.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 公共工具类
 */
public class CommonUtils
{

  /**
   * 获取全部字段
   * 
   * @param entityName 实体标识
   * @param entryName 分录标识
   */
  public static String getAllFields4Query(String entityName, String entryName)
  {
    // Builds a comma-separated select list from every field key of the entity. Header fields go in
    // as their plain name. Fields whose parent is an entry are kept only for the requested entry,
    // written as entry.field and aliased back to the field name. The list always ends with id,
    // plus entry.id when an entry name is given.
    StringBuilder fields = new StringBuilder();

    // 获取实体的所有字段属性名
    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
    Set<String> selectorsSet = entityType.getAllFields().keySet();

    // 循环属性名，分录字段只拼接指定分录的，其余字段直接拼接
    Iterator<String> it = selectorsSet.iterator();
    while (it.hasNext())
    {
      String o = it.next();
      IDataEntityProperty pro = entityType.findProperty(o);
      // Fields of any other entry are skipped entirely; with a null entryName, equals(null) is
      // false, so no entry field is included.
      if (pro.getParent() instanceof EntryType)
      {
        if (pro.getParent().getName().equals(entryName))
        {
          // For entry e and field qty this appends "e.qty as qty,", so query rows expose the
          // column under the bare field name.
          fields.append(pro.getParent().getName()).append(".").append(o).append(" as ").append(o).append(",");
        }
      } else
      {
        fields.append(o).append(',');
      }
    }

    // 加上ID字段
    fields.append("id");
    // The entry id is added without an alias, unlike the entry fields above; an empty or null
    // entryName adds nothing here.
    if (!StringUtils.isEmpty(entryName))
    {
      fields.append(",").append(entryName).append(".id");
    }

    return fields.toString();
  }

  /**
   * 获取全部字段
   * 
   * @param entityName 实体标识
   */
  public static String getAllFields4Load(String entityName)
  {
    // Unlike the query variant, every field key is appended with no entry prefix, whichever entry
    // owns it. The final id consumes the trailing comma left by the loop.
    StringBuilder fields = new StringBuilder();

    // 获取实体的所有字段属性名
    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
    Set<String> selectorsSet = entityType.getAllFields().keySet();

    // 循环属性名，拼接字符
    Iterator<String> it = selectorsSet.iterator();
    while (it.hasNext())
    {
      String o = it.next();
      fields.append(o).append(',');
    }

    // 加上ID字段
    fields.append("id");

    return fields.toString();
  }

  /**
   * 获取全部字段
   * 
   * @param entityName 实体标识
   */
  public static Set<String> getAllFieldSet(String entityName)
  {
    // Holds the same field keys as getAllFields4Load, but as a set; adding id again keeps one
    // copy, since it is a HashSet.
    Set<String> fields = new HashSet<String>();

    // 获取实体的所有字段属性名
    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
    Set<String> selectorsSet = entityType.getAllFields().keySet();

    // 循环属性名，加入集合
    Iterator<String> it = selectorsSet.iterator();
    while (it.hasNext())
    {
      String o = it.next();
      fields.add(o);
    }

    // 加上ID字段
    fields.add("id");

    return fields;
  }

  public static List<List<Object[]>> getSplitList(List<Object[]> list)
  {
    // The default is 5000. A non-numeric property makes parseInt throw NumberFormatException, and
    // a value of zero makes the capacity division below throw ArithmeticException.
    int batchNum = Integer.parseInt(System.getProperty("yrpg.slm.exp.batchnum", "5000"));
    int i = 0;
    ArrayList<List<Object[]>> allList = new ArrayList<List<Object[]>>(list.size() / batchNum + 1);
    // The first chunk is created and registered before the loop, so an empty input still yields a
    // list holding one empty chunk.
    ArrayList<Object[]> splitList = new ArrayList<Object[]>(list.size() > batchNum ? batchNum : list.size());
    allList.add(splitList);
    for (Object[] datas : list)
    {
      // i counts the elements in the current chunk; once it reaches batchNum, the next element
      // opens a new chunk. With 12001 rows and a batch of 5000 the result is chunks of 5000, 5000
      // and 2001.
      if (i < batchNum)
      {
        splitList.add(datas);
      } else
      {
        splitList = new ArrayList<Object[]>(batchNum);
        splitList.add(datas);
        allList.add(splitList);
        // Reset to 0 and then incremented below, so the element just placed in the new chunk
        // counts as 1.
        i = 0;
      }

      i++;
    }

    return allList;
  }

  public static List<Set<DynamicObject>> getSplitDynList(Set<DynamicObject> set)
  {
    // Same batching as the list version, but into HashSets; which objects share a chunk follows
    // the input set's iteration order.
    int batchNum = Integer.parseInt(System.getProperty("yrpg.slm.exp.batchnum", "5000"));
    int i = 0;
    ArrayList<Set<DynamicObject>> allList = new ArrayList<Set<DynamicObject>>(set.size() / batchNum + 1);
    HashSet<DynamicObject> splitSet = new HashSet<DynamicObject>(set.size() > batchNum ? batchNum : set.size());
    allList.add(splitSet);
    for (DynamicObject data : set)
    {
      if (i < batchNum)
      {
        splitSet.add(data);
      } else
      {
        splitSet = new HashSet<DynamicObject>(batchNum);
        splitSet.add(data);
        allList.add(splitSet);
        i = 0;
      }

      i++;
    }

    return allList;
  }

  public static List<Set<Long>> getSplitList(Set<Long> set)
  {
    // Overload for id sets with the same rules: an empty input gives one empty set, and each chunk
    // holds at most batchNum ids.
    int batchNum = Integer.parseInt(System.getProperty("yrpg.slm.exp.batchnum", "5000"));
    int i = 0;
    ArrayList<Set<Long>> allList = new ArrayList<Set<Long>>(set.size() / batchNum + 1);
    HashSet<Long> splitSet = new HashSet<Long>(set.size() > batchNum ? batchNum : set.size());
    allList.add(splitSet);
    for (Long data : set)
    {
      if (i < batchNum)
      {
        splitSet.add(data);
      } else
      {
        splitSet = new HashSet<Long>(batchNum);
        splitSet.add(data);
        allList.add(splitSet);
        i = 0;
      }
      i++;
    }
    return allList;
  }

  /**
   * 
   * 
   * @param year
   * @param month
   * @param selectField
   * @return 查询日期段
   */
  public static DynamicObject getPeriodByMonthYear(int year, int month, String selectField, long periodType)
  {
    if (selectField == null)
    {
      // A null field list falls back to the core period columns; the same default is used by the
      // other lookups that take selectField.
      selectField = "id,name,number,beginDate,enddate,periodyear,periodnumber";
    }
    QFilter f = new QFilter("periodyear", QCP.equals, year);
    QFilter g = new QFilter("periodnumber", QCP.equals, month);
    QFilter t = new QFilter("periodtype", QCP.equals, periodType);
    // Adjustment periods are excluded by requiring isadjustperiod to equal the character '0';
    // every period lookup in this class applies this filter.
    QFilter q = new QFilter("isadjustperiod", QCP.equals, '0');

    return BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[] { f, g, t, q });
  }

  /**
   * 
   * 
   * @param date
   * @param selectField
   * @return 当前日期对应的期间页签 通过日期段 查询 会计期间表中对应的期间表
   */
  public static DynamicObject getPeriodByDate(Date date, String selectField, long periodType)
  {
    if (selectField == null)
    {
      selectField = "id,name,number,beginDate,enddate,periodyear,periodnumber";
    }
    // Both bounds are inclusive, so a date equal to a period's begin or end date selects that
    // period.
    QFilter f = new QFilter("beginDate", QCP.less_equals, date);
    QFilter g = new QFilter("enddate", QCP.large_equals, date);
    QFilter t = new QFilter("periodtype", QCP.equals, periodType);
    QFilter q = new QFilter("isadjustperiod", QCP.equals, '0');

    return BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[] { f, g, t, q });
  }

  public static DynamicObject getLastYearPeriodByDate(int periodnumber, int nowyear, String selectField, long periodType)
  {
    if (selectField == null)
    {
      selectField = "id,name,number,beginDate,enddate,periodyear,periodnumber";
    }
    QFilter f = new QFilter("periodnumber", QCP.equals, periodnumber);
    // Only the year is shifted: period number 5 with nowyear Y looks for period 5 of year Y-1 of
    // the given type.
    QFilter g = new QFilter("periodyear", QCP.equals, nowyear - 1);
    QFilter t = new QFilter("periodtype", QCP.equals, periodType);
    QFilter q = new QFilter("isadjustperiod", QCP.equals, '0');

    return BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[] { f, g, t, q });
  }

  /**
   * 
   * @param curPeriodId
   * @return 上一期间
   */
  public static DynamicObject getPreviousPeriod(Object curPeriodId)
  {
    // A null id returns null without touching the database.
    if (curPeriodId == null) return null;

    String entityName = "bd_period";
    MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
    DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);

    // Candidates are limited to the current period's type, so periods of different types never
    // mix.
    Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
    QFilter filterType = new QFilter("periodtype.id", QCP.equals, periodtypeid);
    QFilter filterYear = new QFilter("periodyear", QCP.equals, Integer.valueOf(currPeriod.getInt("periodyear")));
    QFilter filterNum = new QFilter("periodnumber", QCP.less_than, Integer.valueOf(currPeriod.getInt("periodnumber")));
    // Selects earlier periods: the same year with a smaller number, or any earlier year.
    QFilter pfilter = filterYear.and(filterNum);
    QFilter pYear = new QFilter("periodyear", QCP.less_than, Integer.valueOf(currPeriod.getInt("periodyear")));
    pfilter.or(pYear);
    QFilter q = new QFilter("isadjustperiod", QCP.equals, '0');

    // Only ids are fetched, newest first by year and then by number, so row 0 is the nearest
    // earlier period. For period 1 of a year it is the highest-numbered period of the closest
    // earlier year that has one.
    DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[] { filterType, pfilter, q }, "periodyear desc, periodnumber desc");

    // The id of the nearest earlier period is reloaded as a full object; when there is no earlier
    // period the result is null.
    return (cols.size() > 0) ? BusinessDataServiceHelper.loadSingle(Long.valueOf(cols.get(0).getLong("id")), type) : null;
  }

  /**
   * 
   * @param curPeriodId
   * @return 上1-3期间
   */
  public static ArrayList<Long> getThreePeriod(Object curPeriodId)
  {
    ArrayList<Long> threePeriods = new ArrayList<Long>();
    // A null id gives a fresh empty list, not the one created above.
    if (curPeriodId == null) return new ArrayList<Long>();

    String entityName = "bd_period";
    MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
    DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);

    Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
    QFilter filterType = new QFilter("periodtype.id", QCP.equals, periodtypeid);
    QFilter filterYear = new QFilter("periodyear", QCP.equals, Integer.valueOf(currPeriod.getInt("periodyear")));
    QFilter filterNum = new QFilter("periodnumber", QCP.less_than, Integer.valueOf(currPeriod.getInt("periodnumber")));
    QFilter pfilter = filterYear.and(filterNum);
    QFilter pYear = new QFilter("periodyear", QCP.less_than, Integer.valueOf(currPeriod.getInt("periodyear")));
    pfilter.or(pYear);
    QFilter q = new QFilter("isadjustperiod", QCP.equals, '0');

    DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[] { filterType, pfilter, q }, "periodyear desc, periodnumber desc");

    if (cols.size() > 0)
    {
      // Uses the same newest-first order as getPreviousPeriod and takes at most three rows. The
      // result is therefore the one to three nearest earlier period ids, newest first, or an empty
      // list when none exist.
      for (int i = 0 ; i < 3 && i < cols.size() ; i++)
      {
        threePeriods.add(Long.valueOf(cols.get(i).getLong("id")));
      }
    }

    return threePeriods;
  }

  public static ArrayList<Long> getLastYearAllMonthPeriod(Object curPeriodId)
  {
    if (curPeriodId == null)
    {
      return new ArrayList<Long>();
    }

    ArrayList<Long> periodIds = new ArrayList<Long>();

    String entityName = "bd_period";
    MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
    DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);

    Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
    QFilter filterType = new QFilter("periodtype.id", QCP.equals, periodtypeid);
    // The year is the current year minus one, and numbers stay below the current number. For
    // current period 4 of year Y, the result is the ids of periods 3, 2 and 1 of year Y-1.
    QFilter filterYear = new QFilter("periodyear", QCP.equals, Integer.valueOf(currPeriod.getInt("periodyear") - 1));
    QFilter filterNum = null;
    // Period 1 has no lower numbers, so the query is skipped and an empty list is returned.
    if (currPeriod.getInt("periodnumber") == 1)
    {
      return periodIds;
    } else
    {
      filterNum = new QFilter("periodnumber", QCP.large_equals, Integer.valueOf(1));
      filterNum.and(new QFilter("periodnumber", QCP.less_equals, Integer.valueOf(currPeriod.getInt("periodnumber") - 1)));
    }

    QFilter pfilter = filterYear.and(filterNum);
    QFilter q = new QFilter("isadjustperiod", QCP.equals, '0');

    // Every matching id is collected, in order from the highest period number down to the lowest.
    DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[] { filterType, pfilter, q }, "periodyear desc, periodnumber desc");
    if (cols.size() > 0)
    {
      for (DynamicObject col : cols)
      {
        periodIds.add(Long.valueOf(col.getLong("id")));
      }
    }
    return periodIds;
  }

  public static ArrayList<Long> getLastAllMonthPeriod(Object curPeriodId)
  {
    if (curPeriodId == null)
    {
      return new ArrayList<Long>();
    }

    ArrayList<Long> periodIds = new ArrayList<Long>();

    String entityName = "bd_period";
    MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
    DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);

    Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
    QFilter filterType = new QFilter("periodtype.id", QCP.equals, periodtypeid);
    // Works like getLastYearAllMonthPeriod but within the current year: current period 4 yields
    // the ids of periods 3, 2 and 1 of the same year.
    QFilter filterYear = new QFilter("periodyear", QCP.equals, Integer.valueOf(currPeriod.getInt("periodyear")));
    QFilter filterNum = null;
    if (currPeriod.getInt("periodnumber") == 1)
    {
      return periodIds;
    } else
    {
      filterNum = new QFilter("periodnumber", QCP.large_equals, Integer.valueOf(1));
      filterNum.and(new QFilter("periodnumber", QCP.less_equals, Integer.valueOf(currPeriod.getInt("periodnumber") - 1)));
    }

    QFilter pfilter = filterYear.and(filterNum);
    QFilter q = new QFilter("isadjustperiod", QCP.equals, '0');

    DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[] { filterType, pfilter, q }, "periodyear desc, periodnumber desc");
    if (cols.size() > 0)
    {
      for (DynamicObject col : cols)
      {
        periodIds.add(Long.valueOf(col.getLong("id")));
      }
    }
    return periodIds;
  }

  /**
   * 
   * @param curPeriodId
   * @return 下一期间
   */
  public static DynamicObject getNextPeriod(Object curPeriodId)
  {
    if (curPeriodId == null) return null;

    String entityName = "bd_period";
    MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
    DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);

    Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();

    QFilter filterType = new QFilter("periodtype.id", QCP.equals, periodtypeid);
    QFilter filterYear = new QFilter("periodyear", QCP.equals, Integer.valueOf(currPeriod.getInt("periodyear")));
    // Mirror of getPreviousPeriod: a later number in the same year, or any later year.
    QFilter filterNum = new QFilter("periodnumber", QCP.large_than, Integer.valueOf(currPeriod.getInt("periodnumber")));
    QFilter pfilter = filterYear.and(filterNum);
    QFilter pYear = new QFilter("periodyear", QCP.large_than, Integer.valueOf(currPeriod.getInt("periodyear")));
    pfilter.or(pYear);
    QFilter q = new QFilter("isadjustperiod", QCP.equals, '0');

    // The ascending sort makes row 0 the nearest following period; when no later period exists the
    // result is null.
    DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[] { filterType, pfilter, q }, "periodyear asc, periodnumber asc");

    return (cols.size() > 0) ? BusinessDataServiceHelper.loadSingle(Long.valueOf(cols.get(0).getLong("id")), type) : null;
  }

  /**
   * 
   * @param number
   *          任务number
   * @return 判断是否是该任务在调用
   */
  public static boolean judgeRepeate(String number)
  {
    // Looks for a yrpg_sch_task of this job number with status BEGIN or READY that was dispatched
    // within the last day; the method returns true when any such task exists.
    QFilter numberQFilter = new QFilter("yrpg_job.number", QCP.like, number);
    List<String> status = new ArrayList<String>();
    status.add("BEGIN");
    status.add("READY");
    QFilter statusQFilter = new QFilter("status", QCP.in, status);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date());
    // Field 5 is Calendar.DATE, so this moves the cutoff back one day from now.
    calendar.add(5, -1);
    QFilter intervaQFilter = new QFilter("yrpg_dispatchtime", QCP.large_equals, calendar.getTime());
    Boolean isExist = QueryServiceHelper.exists("yrpg_sch_task", new QFilter[] { numberQFilter, statusQFilter, intervaQFilter });
    return isExist.booleanValue();
  }

  public static ArrayList<Long> getSumInfoIds(FilterInfo filter, String fieldtag)
  {
    ArrayList<Long> billidlist = new ArrayList<Long>();
    // Reads the multi-value filter item named fieldtag and collects each entry's id; a missing
    // item gives an empty list rather than null.
    DynamicObjectCollection billinfos = filter.getDynamicObjectCollection(fieldtag);
    if (billinfos != null)
    {
      Iterator<DynamicObject> billinfoset = billinfos.iterator();
      while (billinfoset.hasNext())
      {
        DynamicObject next = billinfoset.next();
        Long billid = Long.valueOf(next.getLong("id"));
        billidlist.add(billid);
      }
    }
    return billidlist;
  }

  public static void saveSet(Set<DynamicObject> saveSet)
  {
    // Saves all objects in one call; the array order follows the set's iteration order.
    SaveServiceHelper.save(saveSet.toArray(new DynamicObject[] {}));
  }

  public static DynamicObject getDynamicObjectByMultiCondition(String entityName, QFilter... filters)
  {
    // Selects every field key from the entity metadata, joined with commas, and returns the single
    // matching object.
    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, String.join(",", MetadataServiceHelper.getDataEntityType(entityName).getAllFields().keySet()), filters);
    return dynamicObject;
  }

  public static DynamicObject getDynamicObjectIDByMultiCondition(String entityName, QFilter... filters)
  {
    // Selects only id; the two helpers below also add one named field each.
    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, "id", filters);
    return dynamicObject;
  }

  public static DynamicObject getEBGTIDByMultiCondition(String entityName, QFilter... filters)
  {
    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, "id,yrpg_ebgt_id", filters);
    return dynamicObject;
  }

  public static DynamicObject getstateIDByMultiCondition(String entityName, QFilter... filters)
  {
    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, "id,yrpg_xystate", filters);
    return dynamicObject;
  }

  public static DynamicObject getDynamicObjectByPK(String entityName, Long pkValue)
  {
    DynamicObject loanbill = BusinessDataServiceHelper.loadSingle(pkValue, entityName);
    return loanbill;
  }

  public static DynamicObject[] getDynamicObjectArrayByMultiCondition(String entityName, QFilter... filters)
  {
    // Loads every matching object with all field keys; the next method loads only id.
    DynamicObject[] load = BusinessDataServiceHelper.load(entityName, String.join(",", MetadataServiceHelper.getDataEntityType(entityName).getAllFields().keySet()), filters);
    return load;
  }

  public static DynamicObject[] getDynamicObjectArrayIDByMultiCondition(String entityName, QFilter... filters)
  {
    DynamicObject[] load = BusinessDataServiceHelper.load(entityName, "id", filters);
    return load;
  }

  public static String getNumberByStaticCode(String staticCode)
  {
    QFilter qFilter = new QFilter("billno", QCP.equals, staticCode);
    // Finds the configuration record whose billno equals the code and reads its yrpg_number; when
    // no record matches, the empty string is returned.
    DynamicObject dy = BusinessDataServiceHelper.loadSingle("yrpg_paramconfig", "yrpg_number", qFilter.toArray());
    String paramValue = "";
    if (dy != null)
    {
      paramValue = dy.getString("yrpg_number");
    }
    return paramValue;
  }

  public static String truncateString(String str, int length)
  {
    // Null and strings within the limit come back unchanged, and "abcdef" with length 3 gives
    // "abc". A negative length with a non-null string makes substring throw.
    if (str != null && str.length() > length)
    {
      return str.substring(0, length);
    }
    return str;

  }

  public static void execute(DBRoute dbRoute, String sql, Object[] params)
  {

    // Passes the statement and its positional parameters to the given database route unchanged.
    DB.execute(dbRoute, sql, params);

  }
}
