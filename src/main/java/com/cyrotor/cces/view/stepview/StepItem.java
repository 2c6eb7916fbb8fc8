/*
 * An immutable step; HorizontalStepView treats state 1 as completed and any other value as not
 * completed.
 */
package com.cyrotor.cces.view.stepview;

/**
 * 步骤条的一步：名称和状态（1 已完成，-1 未完成）
 */
public class StepItem {

	private final String name;
	private final int state;

	public StepItem(String name, int state) {
		this.name = name;
		this.state = state;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}
}
