/*
 * Holds three static helpers for the data layer. QueryBuilder collects filter conditions as
 * DataNode entries with Name, Rel, Value and Logic. toJson turns them, together with the page
 * index, into a paged query object; the add and insert methods feed one shared list, while
 * lookups, renames and removals match entries by Name. FilePaths fixes a folder tree under
 * external storage and returns File objects inside it, creating the parent folder on demand.
 * DeleteFlag reads and writes a string marker on a DataNode.
 */
package com.cyrotor.cces.data;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.cyrotor.other.centahouse.util.CommonUtils;

public interface Helpers {
	public static class QueryBuilder {
		/**
		 * Page numbering starts at 1 unless setPageIndex changes it; toJson sends the value as a
		 * string.
		 */
		private int pageIndex = 1;
		private static final int pageSize = 20;
		/**
		 * Kept in insertion order, which is the order toJson writes them; names may repeat, so
		 * lookups act on the first match and updates on every match.
		 */
		private List<DataNode> conditions;

		public QueryBuilder() {
			conditions = new ArrayList<DataNode>();
		}

		public static int getPageSize(){
			return QueryBuilder.pageSize;
		}

		/**
		 * Every condition is joined with "and", and Rel carries the comparison token that the add
		 * helpers below pass in.
		 */
		public void addCondition(String name, String value, String rel) {
			DataNode condition = new DataNode();
			condition.putValue("Name", name);
			condition.putValue("Rel", rel);
			condition.putValue("Value", value);
			condition.putValue("Logic", "and");
			conditions.add(condition);
		}

		/**
		 * Changes Name and Rel on every entry whose Name equals old, leaving Value and Logic as
		 * they were; with no match nothing changes.
		 */
		public void updateCondition(String old, String name, String rel) {
			int size = conditions.size();
			for (int i = 0; i < size; i++) {
				DataNode condition = conditions.get(i);
				if (condition.getRawValue("Name").equals(old)) {
					conditions.get(i).putValue("Name",name);
					conditions.get(i).putValue("Rel",rel);
				}
			}
		}

		/**
		 * Like updateCondition, but only Name changes, so each matching entry keeps its Rel and
		 * Value.
		 */
		public void renameCondition(String oldName, String newName) {
			int size = conditions.size();
			for (int i = 0; i < size; i++) {
				DataNode condition = conditions.get(i);
				if (condition.getRawValue("Name").equals(oldName)) {
					conditions.get(i).putValue("Name",newName);
				}
			}
		}


		public void addEquals(String columnName, String value) {
			addCondition(columnName, value, "=");
		}

		public void addLike(String columnName, String value) {
			addCondition(columnName, value, "like");
		}

		public void addAllLike(String columnName, String value) {
			addCondition(columnName, value, "Alllike");
		}

		public void addGreaterOrEqual(String columnName, String value) {
			addCondition(columnName, value, ">=");
		}

		public void addGreaterThan(String columnName, String value) {
			addCondition(columnName, value, ">");
		}

		public void addLessOrEqual(String columnName, String value) {
			addCondition(columnName, value, "<=");
		}

		public void addLessThan(String columnName, String value) {
			addCondition(columnName, value, "<");
		}

		public void addNotEqual(String columnName, String value) {
			addCondition(columnName, value, "<>");
		}

		public void addNotIn(String columnName, String value) {
			addCondition(columnName, value, "NOT IN");
		}

		public void removeByName(String name) {
			// Walks from the end so that removing index i does not shift the entries still to be
			// checked.
			for (int i = conditions.size()-1; i >= 0; i--) {
				if (conditions.get(i).getRawValue("Name").equals(name)){
					conditions.remove(i);
				}
			}
		}

		public void insertEquals(String columnName, String value, int position) {
			insertCondition(columnName, value, "=", position);
		}

		public void insertCondition(String name, String value, String rel, int position) {
			DataNode condition = new DataNode();
			condition.putValue("Name", name);
			condition.putValue("Rel", rel);
			condition.putValue("Value", value);
			condition.putValue("Logic", "and");
			// Inserts at position only when it falls inside the current list; on an empty list, or
			// a position at or past the end, the entry is appended, e.g. size 3 and position 5
			// makes it the fourth entry.
			if (conditions.size()!=0 && conditions.size() > position)
				conditions.add(position,condition);
			else
				conditions.add(condition);
		}

		public int getPageIndex() {
			return pageIndex;
		}

		public void setPageIndex(int pageIndex) {
			this.pageIndex = pageIndex;
		}

		/**
		 * 用列表中各节点指定字段的值拼接成NOT IN查询条件
		 * @param columnName 查询字段
		 * @param conds  集合
		 * @param field 取值的字段名
		 */
		public void addInCondition(String columnName,List<DataNode> conds,String field) {
			// Returns without adding anything when CommonUtils.isEmptyList reports the list as
			// empty.
			if (CommonUtils.isEmptyList(conds))return ;
			StringBuilder ret = new StringBuilder();
			int size = conds.size();
			for (int i = 0; i < size; i++) {
				// Each value is quoted and preceded by a comma, so values A and B build ,'A','B'
				// and substring(1) drops the leading comma to give 'A','B'.
				ret.append(",").append("'").append(conds.get(i).getRawValue(field)).append("'");
			}
			addNotIn(columnName, ret.substring(1));
		}

		/**
		 * 判断是否存在查询值
		 * @param columnName 查询字段
		 */
		public boolean hasCondition(String columnName) {
			int size = conditions.size();
			for (int i = 0; i < size; i++) {
				DataNode condition = conditions.get(i);
				if (condition.getRawValue("Name").equals(columnName))
					return true;
			}
			return false;
		}

		/**
		 * Returns the stored node itself, so changes made through it appear in later toJson
		 * output; null when no Name matches.
		 */
		public DataNode getCondition(String columnName) {
			int size = conditions.size();
			for (int i = 0; i < size; i++) {
				DataNode condition = conditions.get(i);
				if (condition.getRawValue("Name").equals(columnName))
					return conditions.get(i);
			}
			return null;
		}

		public String toJson() {
			// Stays empty if building the JSON throws, after the stack trace is printed.
			String json = "";
			try {
				JSONObject query = new JSONObject();
				query.put("PageIndex", "" + pageIndex);
				query.put("PageSize", "20");
				JSONArray queryWhere = new JSONArray();
				int size = conditions.size();
				for (int i = 0; i < size; i++) {
					DataNode condition = conditions.get(i);
					// Null entries are skipped rather than written.
					if (condition == null) continue;
					JSONObject obj = new JSONObject();
					obj.put("Name",condition.getRawValue("Name"));
					obj.put("Rel",condition.getRawValue("Rel"));
					obj.put("Value",condition.getRawValue("Value"));
					obj.put("Logic",condition.getRawValue("Logic"));

					queryWhere.put(obj);
				}
				query.put("QueryWhere", queryWhere);
				json=query.toString();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		/**
		 * Returns the live list, so callers that add or remove entries change what toJson sends.
		 */
		public List<DataNode> getConditions() {
			return conditions;
		}
	}

	/***
	 * 文件存放路径的类
	 */
	public static class FilePaths {
		/* 本地应用路径 */
		public static final File rootDir = new File(Environment.getExternalStorageDirectory(), "/cyrotor/CCES");
		/**
		 * These File objects are built once when the class is initialized; building them creates
		 * no folders, which fileIn and estatePictureFile do on demand.
		 */
		public static final File cacheDir = new File(rootDir, "cache");
		public static final File saveDir = new File(rootDir, "save");

		/**
		 * A second tree beside the CCES root; attentionHeadersDir, for example, resolves to
		 * NewHouse/Attentions/Headers.
		 */
		public static final File newHouseDir = new File(Environment.getExternalStorageDirectory(), "/cyrotor/NewHouse");
		public static final File attentionsDir = new File(newHouseDir, "/Attentions");
		public static final File attentionHeadersDir = new File(newHouseDir, "/Attentions/Headers");
		public static final File estatesDir = new File(newHouseDir, "/Estates");
		public static final File estateListDir = new File(newHouseDir, "/Estates/List");
		public static final File empHeadersDir = new File(newHouseDir, "/Emp/Headers");
		public static final File picturesDir = new File(newHouseDir, "/Pictures");
		public static final File filesDir = new File(newHouseDir, "/Files");
		public static final File activePicDir =new File(newHouseDir,"/ActivePic");
		public static final File tempDir = new File(newHouseDir, "/Temp");
		public static final File adsDir = new File(newHouseDir, "/ads");
		public static final File tempPicturesDir = new File(newHouseDir, "/TempPictures");

		public static final File getTempDir() {
			return tempDir;
		}

		public static final File getTempPicturesDir() {
			return tempPicturesDir;
		}

		public static final File tempFile(String fileName) {
			return fileIn(tempDir, fileName);
		}

		/**
		 * 附件存放地址
		 * @param fileName
		 */
		public static final File fileFile(String fileName) {
			return fileIn(filesDir, fileName);
		}
		/**
		 * Creates dir and any missing parents when it is absent, ignoring whether mkdirs succeeds,
		 * then returns the child path without creating the file.
		 */
		public static final File fileIn(File dir, String fileName) {
			if (!dir.exists()) dir.mkdirs();
			return new File(dir, fileName);
		}
		public static final File estatePictureFile(String tag, String fileName) {
			// fileIn makes estatesDir and returns estatesDir/tag, which the next step creates as a
			// folder; tag A and name x give Estates/A/x.lgm.
			File dir = fileIn(estatesDir, tag);
			if (!dir.exists()) dir.mkdirs();
			return new File(dir, lgmName(fileName));
		}
		/**
		 * 照片地址拼接
		 * @param fileName
		 */
		public static final File pictureFile(String fileName) {
			// Appends .jpg to the given name, so name 12 gives Pictures/12.jpg.
			return fileIn(picturesDir, fileName + ".jpg");
		}
		/**
		 * 临时照片目录拼接
		 * @param fileName
		 */
		public static final File tempPictureFile(String fileName) {
			return fileIn(tempPicturesDir, fileName + ".jpg");
		}

		public static final File adFile(String fileName) {
			return fileIn(adsDir, lgmName(fileName));
		}

		public static final File webCacheDir() {
			// Resolves to save/web; fileIn creates only the save folder, not web itself.
			return saveFile("web");
		}

		public static final File empHeaderFile(String fileName) {
			return fileIn(empHeadersDir, lgmName(fileName));
		}
		public static final File attentionFile(String fileName) {
			return fileIn(attentionsDir, lgmName(fileName));
		}

		public static final File attentionHeaderFile(String fileName) {
			return fileIn(attentionHeadersDir, lgmName(fileName));
		}

		public static final File estateListFile(String fileName) {
			return fileIn(estateListDir, lgmName(fileName));
		}


		// 系统活动图片缓存目录：
		public static final File activePicFile(String fileName){
			return fileIn(activePicDir, fileName);
		}
		public static final File saveFile(String fileName) {
			return fileIn(saveDir, fileName);
		}

		public static final String lgmName(String fileName) {
			// Supplies the .lgm extension for the ad, header, attention and estate files above.
			return fileName + ".lgm";
		}
	}
	/**
	 * Marks a DataNode through its _MyOption_Delete value, "1" when set and "0" when cleared.
	 */
	public static class DeleteFlag {
		public static boolean isDeleteFlag(DataNode node) {
			// A null node counts as not flagged, and any value other than "1" also reads as false.
			if (node == null) return false;
			return "1".equals(node.getRawValue("_MyOption_Delete"));
		}

		public static void setDeleteFlag(DataNode dn, boolean flag) {
			// dn must not be null, unlike the node passed to the reader above.
			dn.putValue("_MyOption_Delete", flag?"1":"0");
		}
	}
}
