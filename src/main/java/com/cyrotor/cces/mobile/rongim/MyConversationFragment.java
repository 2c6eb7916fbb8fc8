/*
 * Subclasses RongIM's ConversationFragment without adding or changing any behaviour.
 */
package com.cyrotor.cces.mobile.rongim;

import io.rong.imkit.fragment.ConversationFragment;

public class MyConversationFragment extends ConversationFragment{

}
