/*
 * Evaluates formulas against one bill object and turns serialized filter conditions into ORM
 * filters; the two methods are independent and keep no state.
 */
package yrpg.slm.ebgt.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 执行公式和条件解析的类
 */
public class ConditionAndCaculate
{
	/**
	 * 公式解析方法
	 */
	public Object runFormula(String formulaStr, DynamicObject billObj, String entityNumber)
	{
		Map<String, Object> varValues = new HashMap<String, Object>();
		// The bill is exposed to the formula under the entity number as its variable name.
		varValues.put(entityNumber, billObj);
		Object result;
		try {
			result = FormulaEngine.runFormula(formulaStr, varValues);
		} catch (RunFormulaException e) {
            // Formula failures become null, so callers cannot tell a failed formula from one that
            // yields null.
            result =  null;
		}
		return result;
	}

	/**
	 * 条件解析
	 */
	public QFilter conditionAnalysis(MainEntityType entityType, String filterStr)
	{
		// 解析条件
		QFilter qf = null;
		if (StringUtils.isEmpty(filterStr))
		{
			// An empty condition becomes an always-true filter, as does a builder that yields none
			// below.
			qf = QFilter.of("1 = 1");
		}
		else
		{
			FilterCondition conditon = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
			FilterBuilder filterBuilder = new FilterBuilder(entityType, conditon);
			filterBuilder.buildFilter(false);
			qf = filterBuilder.getQFilter();
		}

		if (qf == null)
		{
			qf = QFilter.of("1 = 1");
		}

		return qf;
	}
}
