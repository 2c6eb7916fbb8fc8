/*
 * Static builders for list-query request nodes: a page index node, a Fields wrapper, and a
 * converter that turns one filter description into a search-field entry and appends it to a list.
 */
package com.cyrotor.bagencyold.old.api;

import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DataUtils;

import java.util.List;

public class QueryParams
{
	public static final DataNode buildPageIndex(int index)
	{
		DataNode params = new DataNode();
		params.putValue("PageIndex", index + "");
		return params;
	}

	public static final DataNode buildFields(List<DataNode> searchFields)
	{
		DataNode node = new DataNode();
		node.putChildren("Fields", searchFields);
		return node;
	}

	public static final void appendSearchField(List<DataNode> searchFields, DataNode fieldNode)
	{
		// A null list, a null node, or an entry without a dn description is skipped.
		if (searchFields == null || fieldNode == null || DataUtils.isEmpty(fieldNode.getValue("dn")))
			return;

		String strValue;
		String dt = fieldNode.getRawValue("dt");
		// "iTi" and "dTd" join v1 and v2 with "^", so v1 "5" with an empty v2 gives "5^". Every
		// other type sends v1 alone.
		if ("iTi".equals(dt) || "dTd".equals(dt))
		{
			// 双值
			strValue = fieldNode.getValueOrEmpty("v1") + "^" + fieldNode.getValueOrEmpty("v2");
			// 两个值都为空时只剩 "^"
			if (strValue.length() == 1)
				strValue = null;
		}
		else
			// 单值:
			strValue = fieldNode.getRawValue("v1");

		if (!DataUtils.isEmpty(strValue))
		{
			DataNode node = new DataNode();
			// The group name and the first field name both come from fd1.
			node.putValue("GroupName", fieldNode.getRawValue("fd1"));
			node.putValue("FieldName1", fieldNode.getRawValue("fd1"));
			node.putValue("FieldName2", fieldNode.getRawValue("fd2"));
			node.putValue("SearchValue", strValue);
			node.putValue("DataType", fieldNode.getRawValue("sdt"));
			node.putValue("Operation", fieldNode.getRawValue("op"));
			node.putValue("Description", fieldNode.getRawValue("dn"));

			searchFields.add(node);
		}
	}
}
