/*
 * Keeps per-name stacks of page fragments for reuse, holding each page only through a soft
 * reference beside a DataProvider that can rebuild it. put and putProvider push onto the stack for
 * a name, creating the stack on first use. pop returns the newest entry, while getFirst returns
 * the oldest and empties the stack. When the garbage collector has cleared a page, its provider
 * returns either a fragment it holds strongly or a new one built by createInstance. Both stacks in
 * an entry are pushed and cleared together, so they keep the same length.
 */
package com.cyrotor.cces.base;

import com.cyrotor.cces.data.DataNode;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class ObjectCache {

    /**
     * Entries stay in this map after clearKey; only their contents are dropped.
     */
    private HashMap<String, CacheEntry> caches = new HashMap<String, CacheEntry>();

    /**
     * Builds a fragment of the given class, through the constructor taking DataHolder when data is
     * given and through the no-argument constructor otherwise. If that attempt throws, a second
     * no-argument attempt follows and the data is passed with setMyData; null comes back when both
     * fail.
     */
    public static BasePageFragment createInstance(Class<?> cls, DataHolder myData) {
        Exception exReason;

        try {
            if(myData == null) {
                return (BasePageFragment)cls.newInstance();
            }

            return (BasePageFragment)cls.getConstructor(DataHolder.class).newInstance(myData);
        } catch (Exception ex) {
            ex.printStackTrace();
            exReason = ex;
        }

        // Fall back to the no-arg constructor and hand the data over afterwards.
        try {
            BasePageFragment fragment = (BasePageFragment)cls.newInstance();
            if(myData != null) {
                fragment.setMyData(myData);
            }
            return fragment;
        } catch (Exception ex) {
            exReason.printStackTrace();
        }

        return null;
    }

    /**
     * Index i of data and index i of providers describe the same page, so every push and pop must
     * touch both stacks.
     */
    public static class CacheEntry {

        Stack<SoftReference<BasePageFragment>> data = new Stack<>();
        Stack<DataProvider> providers = new Stack<>();

        /**
         * Reads providers alone, relying on both stacks having equal length.
         */
        public boolean isEmpty() {
            return providers.isEmpty();
        }

        public void clear() {
            providers.removeAllElements();
            data.removeAllElements();
        }

        public void pushData(BasePageFragment page) {
            // The provider comes from the page's getMyBackup, so a cleared reference can later be
            // rebuilt from it.
            providers.push(page.getMyBackup());
            data.push(new SoftReference<BasePageFragment>(page));
        }

        public void pushProvider(DataProvider provider) {
            providers.push(provider);
            // A null reference makes pop and takeFirst fall through to the provider, just as if
            // the page had been collected.
            data.push(new SoftReference<BasePageFragment>(null));
        }

        /**
         * Stack.pop throws on an empty stack, so callers check isEmpty first, as ObjectCache.pop
         * does.
         */
        public BasePageFragment pop() {
            BasePageFragment page = data.pop().get();
            DataProvider provider = providers.pop();

            // get() returns null once the garbage collector has cleared the soft reference; the
            // provider then supplies its held fragment or builds a new one.
            if(page == null) {
                return provider.resolve();
            }
            return page;
        }

        /**
         * Returns the bottom entry, which was pushed first, and discards everything above it: with
         * A pushed and then B, the result is A and the entry is left empty.
         */
        public BasePageFragment takeFirst() {
            BasePageFragment page = data.get(0).get();
            DataProvider provider = providers.get(0);
            data.removeAllElements();
            providers.removeAllElements();
            return page != null ? page : provider.resolve();
        }
    }

    public static class DataProvider {

        private Class<?> type;
        private DataHolder holder;
        private BasePageFragment cached;

        public DataProvider(Class<?> type, DataHolder holder) {
            this.type = type;
            this.holder = holder;
        }

        /**
         * A fragment set through withCached wins; without one, each call builds a new instance
         * that is not stored.
         */
        public BasePageFragment resolve() {
            if(cached != null) {
                return cached;
            }
            return createInstance(type, holder);
        }

        public DataProvider withCached(BasePageFragment fragment) {
            this.cached = fragment;
            return this;
        }
    }

    /**
     * Bundles three DataNode trees: data for reads and writes, backup filled by the backup put
     * methods, and extra, which is only set from outside and may stay null.
     */
    public static class DataHolder {
        private DataNode data;
        private DataNode backup;
        private DataNode extra;

        /**
         * A missing tree or key gives an empty string here, while getList and getItem give null in
         * the same case.
         */
        public String getString(String key) {
            if (data != null) {
                if(data.getRawValue(key) != null) {
                    return data.getRawValue(key);
                }
            }

            return "";
        }

        public List<DataNode> getList(String key) {
            if (data != null) {
                if(data.getChildren(key) != null) {
                    return data.getChildren(key);
                }
            }

            return null;
        }

        public DataNode getItem(String key) {
            if (data != null) {
                if(data.getChild(key) != null) {
                    return data.getChild(key);
                }
            }

            return null;
        }

        /**
         * Creates the root and the child on demand, so the result is not null and an existing
         * child is never replaced.
         */
        public DataNode getOrCreate(String key) {
            if(data == null) {
                data = new DataNode();
            }
            if(data.getChild(key) == null) {
                data.putChild(key, new DataNode());
            }
            return data.getChild(key);
        }

        public DataNode getData() {
            if(data == null) {
                data = new DataNode();
            }
            return data;
        }

        public DataNode getBackup() {
            if(backup == null) {
                backup = new DataNode();
            }
            return backup;
        }

        /**
         * Unlike getData and getBackup, this creates nothing and returns null until setExtra is
         * called.
         */
        public DataNode getExtra() {
            return extra;
        }

        public boolean hasExtra() {
            return extra != null;
        }

        public void putList(String key, List<DataNode> list) {
            if(data == null) {
                data = new DataNode();
            }
            data.putChildren(key, list);
        }

        public void putString(String key, String value) {
            if(data == null) {
                data = new DataNode();
            }
            data.putValue(key, value);
        }

        public void putData(String key, DataNode node) {
            if(data == null) {
                data = new DataNode();
            }
            data.putChild(key, node);
        }

        public void putBackupList(String key, List<DataNode> list) {
            if(backup == null) {
                backup = new DataNode();
            }
            backup.putChildren(key, list);
        }

        public void putBackupString(String key, String value) {
            if(backup == null) {
                backup = new DataNode();
            }
            backup.putValue(key, value);
        }

        public void putBackup(String key, DataNode node) {
            if(backup == null) {
                backup = new DataNode();
            }
            backup.putChild(key, node);
        }

        public void setExtra(DataNode extra) {
            this.extra = extra;
        }

        public void setBackup(DataNode backup) {
            this.backup = backup;
        }

        public void setData(DataNode data) {
            this.data = data;
        }
    }

    public void putProvider(String name, DataProvider holder) {
        if(!caches.containsKey(name)) {
            caches.put(name, new CacheEntry());
        }

        caches.get(name).pushProvider(holder);
    }

    public void put(String name, BasePageFragment page) {
        if(!caches.containsKey(name)) {
            caches.put(name, new CacheEntry());
        }

        caches.get(name).pushData(page);
    }

    public BasePageFragment pop(String name) {
        // Null means the name is unknown or its stack is empty; this check keeps CacheEntry.pop
        // from throwing.
        if(caches.containsKey(name) && !caches.get(name).isEmpty()) {
            return caches.get(name).pop();
        }
        return null;
    }

    public BasePageFragment getFirst(String name) {
        if(caches.containsKey(name) && !caches.get(name).isEmpty()) {
            return caches.get(name).takeFirst();
        }
        return null;
    }

    public void clearKey(String name) {
        if(caches.containsKey(name)) {
            caches.get(name).clear();
        }
    }

    public boolean isEmpty(String name) {
        // An unknown name counts as empty.
        return caches.containsKey(name) ? caches.get(name).isEmpty() : true;
    }
}
