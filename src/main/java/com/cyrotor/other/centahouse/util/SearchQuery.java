/*
 * QueryBuilder collects the paging settings, a query-terms flag, extra top-level values and a list
 * of conditions, and toJson turns them into the request JSON. Every condition is joined with
 * "and".
 */
package com.cyrotor.other.centahouse.util;

import com.cyrotor.cces.data.DataNode;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface SearchQuery {

    static class QueryBuilder {
        private int pageSize = 20;
        private int pageIndex = 1;
        private boolean includeQueryTerms;
        private DataNode extraQuery;
        /**
         * Each condition is a node with the keys Name, Rel, Value and Logic, created by
         * addCondition.
         */
        private List<DataNode> conditions = new ArrayList<>();

        public void addLike(String name, String value) {
            addCondition(name, value, "like");
        }

        /**
         * Extra values are written at the JSON root after PageIndex, PageSize and IsGetQueryTerms,
         * so a key with the same name replaces them.
         */
        public void addExtraCondition(String name, String value) {
            if (extraQuery == null) {
                extraQuery = new DataNode();
            }
            extraQuery.putValue(name, value);
        }

        public void addCondition(String name, String value, String rel) {
            DataNode dn = new DataNode();
            dn.putValue("Name", name);
            dn.putValue("Rel", rel);
            dn.putValue("Value", value);
            dn.putValue("Logic", "and");
            conditions.add(dn);
        }

        public void addNotLike(String name, String value) {
            addCondition(name, value, "not like");
        }

        public void addEqual(String name, String value) {
            addCondition(name, value, "=");
        }

        public void addPyQuery(String name, String value) {
            addCondition(name, value, "Pyquery");
        }

        public void setIncludeQueryTerms(boolean includeQueryTerms) {
            this.includeQueryTerms = includeQueryTerms;
        }

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        /**
         * Numbers and the flag are written as strings; for example, the defaults with
         * addLike("CustName","x") give PageIndex "1", PageSize "20", IsGetQueryTerms "0" and a
         * QueryWhere array with one object. Each condition's Code is read from its "_Code" key,
         * and any exception leaves the result as "".
         */
        public String toJson() {
            String json = "";
            try {
                JSONObject root = new JSONObject();
                root.put("PageIndex", pageIndex + "");
                root.put("PageSize", pageSize + "");
                root.put("IsGetQueryTerms", includeQueryTerms ? "1" : "0");

                if (extraQuery != null) {
                    Map<String, String> values = extraQuery.getValues();
                    for (Map.Entry<String, String> entry : values.entrySet()) {
                        root.put(entry.getKey(), entry.getValue());
                    }
                }

                JSONArray array = new JSONArray();
                JSONObject object;
                DataNode node;
                int size = conditions.size();
                for (int i = 0; i < size; i++) {
                    node = conditions.get(i);
                    // Null entries are skipped, so they do not add an element to QueryWhere.
                    if (node == null) {
                        continue;
                    }
                    object = new JSONObject();
                    object.put("Name", node.getRawValue("Name"));
                    object.put("Rel", node.getRawValue("Rel"));
                    object.put("Value", node.getRawValue("Value"));
                    object.put("Logic", node.getRawValue("Logic"));
                    object.put("Code", node.getRawValue("_Code"));
                    array.put(object);
                }
                root.put("QueryWhere", array);
                json = root.toString();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }
    }
}
