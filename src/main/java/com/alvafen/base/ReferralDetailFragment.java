package com.alvafen.base;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Stack;

/**
 * The fragment store of a DataStoreActivity: per key, a stack of fragments together with the
 * backups that can rebuild them, so a fragment whose memory was reclaimed can still be recreated.
 */
public class ReferralDetailFragment {

    private HashMap<String, Entry> entries = new HashMap<String, Entry>();

    /**
     * The arguments a RequestFragment carries: values by key, and the callback-success flag.
     */
    public static class FragmentArgs {
        private HashMap<String, Object> values = new HashMap<String, Object>();
        private boolean callbackSuccess;

        public Object get(String key) {
            return values.get(key);
        }

        public void put(String key, Object value) {
            values.put(key, value);
        }

        public boolean isCallbackSuccess() {
            return callbackSuccess;
        }

        public void setCallbackSuccess(boolean callbackSuccess) {
            this.callbackSuccess = callbackSuccess;
        }
    }

    /**
     * Told when a fragment answers one of the tags it was backed up with.
     */
    public interface FragmentCallback {
        public void onCallback(String tag, FragmentArgs args);
    }

    /**
     * What rebuilds a fragment: its class and args, its callback tags and callback, and whether it
     * is permanent.
     */
    public static class FragmentBackup {
        private Class<?> type;
        private FragmentArgs args;
        private String tags;
        private FragmentCallback callback;
        private boolean permanent;

        public FragmentBackup(Class<?> type, FragmentArgs args) {
            this.type = type;
            this.args = args;
        }

        public FragmentBackup setCallback(String tags, FragmentCallback callback) {
            this.tags = tags;
            this.callback = callback;
            return this;
        }

        public FragmentBackup setPermanent(boolean permanent) {
            this.permanent = permanent;
            return this;
        }

        public boolean isPermanent() {
            return permanent;
        }

        public String getTags() {
            return tags;
        }

        public FragmentCallback getCallback() {
            return callback;
        }

        public Class<?> getType() {
            return type;
        }

        public FragmentArgs getArgs() {
            return args;
        }

        /**
         * Builds the fragment with the FragmentArgs constructor, else with the no-arg one and
         * setMyData. Returns null if neither works.
         */
        public RequestFragment create() {
            try {
                return (RequestFragment) type.getConstructor(FragmentArgs.class).newInstance(args);
            } catch (Exception ex) {
                try {
                    RequestFragment fragment = (RequestFragment) type.newInstance();
                    fragment.setMyData(args);
                    return fragment;
                } catch (Exception ex2) {
                    ex.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * The two stacks have the same depth: index i of one matches index i of the other.
     */
    private static class Entry {
        Stack<SoftReference<RequestFragment>> fragments = new Stack<SoftReference<RequestFragment>>();
        Stack<FragmentBackup> backups = new Stack<FragmentBackup>();

        boolean isEmpty() {
            return backups.isEmpty();
        }

        RequestFragment pop() {
            RequestFragment fragment = fragments.pop().get();
            FragmentBackup backup = backups.pop();
            return fragment != null ? fragment : backup.create();
        }

        RequestFragment takeFirst() {
            RequestFragment fragment = fragments.get(0).get();
            FragmentBackup backup = backups.get(0);
            fragments.removeAllElements();
            backups.removeAllElements();
            return fragment != null ? fragment : backup.create();
        }
    }

    private Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
        }
        return entry;
    }

    public void putFragment(String key, RequestFragment fragment) {
        Entry entry = entry(key);
        entry.backups.push(fragment.getMyBackup());
        entry.fragments.push(new SoftReference<RequestFragment>(fragment));
    }

    /**
     * Stores only the backup: the fragment is built when it is taken out.
     */
    public void putCallback(String key, FragmentBackup backup) {
        Entry entry = entry(key);
        entry.backups.push(backup);
        entry.fragments.push(new SoftReference<RequestFragment>(null));
    }

    /**
     * Takes the last fragment stored under the key; null when there is none.
     */
    public RequestFragment getFragment(String key) {
        Entry entry = entries.get(key);
        if (entry == null || entry.isEmpty()) return null;
        return entry.pop();
    }

    /**
     * Takes the first fragment stored under the key and drops the others; null when there is none.
     */
    public RequestFragment takeFragment(String key) {
        Entry entry = entries.get(key);
        if (entry == null || entry.isEmpty()) return null;
        return entry.takeFirst();
    }

    public boolean containsFragment(String key) {
        Entry entry = entries.get(key);
        return entry != null && !entry.isEmpty();
    }
}
