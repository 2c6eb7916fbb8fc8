/*
 * Builds the search-condition records used in list queries. addSearchField converts a compact
 * descriptor (keys such as dn, dt, v1, v2, fd1) into a record with FieldName1, SearchValue and
 * related keys, and skips group entries and empty values. indexOfField finds such records by
 * FieldName1. fieldsParams wraps a list under "Fields", and pageParams builds the PageIndex node
 * that ApiClient sends as vPageAttribute.
 */
package com.cyrotor.bagency.api;

import com.cyrotor.cces.util.DataUtils;
import com.cyrotor.cces.data.DataNode;

import java.util.List;

public class SearchFieldHelper {
	
	/**
	 * 如果不存在，返回-1
	 * @param fieldList
	 * @param fieldName
	 * @return
	 */
	public static final int indexOfField(List<DataNode> fieldList,String fieldName){
		// Matching is exact and case-sensitive on FieldName1, and the first match wins if the name
		// appears more than once.
		if(fieldList==null||fieldName==null)return -1;
		int size=fieldList.size();
		for(int i=0;i<size;i++){
			DataNode field=fieldList.get(i);
			if(fieldName.equals(field.getRawValue("FieldName1"))){
				return i;
			}
		}
		return -1;
	}
	
	public static final DataNode pageParams(int pageIndex)
	{
		DataNode paramRecord=new DataNode();
		paramRecord.putValue("PageIndex",String.valueOf(pageIndex));
		return paramRecord;
		
	}
	
	/**
	 * Unlike addSearchField, this sets no DataType or Operation keys, and GroupName is taken from
	 * its own argument.
	 */
	public static final DataNode buildSearchField(String groupName,String fieldName1,String fieldName2,String searchValue,String mDataType,String mLogicWhere,String description){
		DataNode fieldRecord = new DataNode();
		fieldRecord.putValue("GroupName", groupName);
		fieldRecord.putValue("FieldName1", fieldName1);
		fieldRecord.putValue("FieldName2", fieldName2);
		fieldRecord.putValue("SearchValue", searchValue);
		fieldRecord.putValue("Description", description);
		fieldRecord.putValue("MDataType", mDataType);
		fieldRecord.putValue("MLogicWhere", mLogicWhere);
		return fieldRecord;
	}
	public static final DataNode fieldsParams(List<DataNode> fieldList)
	{
		DataNode paramRecord=new DataNode();
		paramRecord.putChildren("Fields",fieldList);
		return paramRecord;		
	}	
		
	/**
	 * Skips group entries (dt "gp", "gs" or "gm"). Range types "iTi" and "dTd" send v1 and v2
	 * joined by "^": with v1 "100" and v2 empty the value is "100^" and is kept, but with both
	 * empty it is just "^" (length 1) and the field is dropped. Other types send v1 alone and are
	 * dropped when it is empty.
	 */
	public static final void addSearchField(List<DataNode> fieldList,DataNode field,boolean isValid){
		if(fieldList==null||field==null)return;
		if(isValid&&DataUtils.isEmpty(field.getRawValue("dn")))return;//如果validate为true，如果描述为空，就视为不合格
		String dt=field.getRawValue("dt");
		if("gp".equals(dt)||"gs".equals(dt)||"gm".equals(dt))return;
		String searchValue=null;//如果为null，就不加进
		if("iTi".equals(dt)||"dTd".equals(dt)){
			searchValue=field.getValueOrEmpty("v1")+"^"+field.getValueOrEmpty("v2");
			if(searchValue.length()==1){
				searchValue=null;
			}
		}else{
			searchValue=field.getRawValue("v1");
		}
		if(DataUtils.isEmpty(searchValue))return;
		DataNode fieldRecord = new DataNode();
		// GroupName is filled from fd1, the same key as FieldName1.
		fieldRecord.putValue("GroupName", field.getRawValue("fd1"));
		fieldRecord.putValue("FieldName1", field.getRawValue("fd1"));
		fieldRecord.putValue("FieldName2", field.getRawValue("fd2"));
		fieldRecord.putValue("SearchValue", searchValue);
		fieldRecord.putValue("DataType", field.getRawValue("sdt"));
		fieldRecord.putValue("Operation", field.getRawValue("op"));
		fieldRecord.putValue("Description", field.getRawValue("dn"));
		fieldRecord.putValue("MDataType", field.getRawValue("vwdt"));
		fieldRecord.putValue("MLogicWhere", field.getRawValue("vwl"));
		fieldList.add(fieldRecord);
	}
	
	/**
	 * Adds without requiring a description (dn).
	 */
	public static final void addSearchField(List<DataNode> fieldList,DataNode field){
		addSearchField(fieldList, field, false);
	}
}
