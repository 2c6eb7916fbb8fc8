/*
 * Shows one template-driven form inside the shared add-customer layout and keeps its entered
 * values when it is recreated. onActivityCreated builds a FormBuilder once and renders it. The
 * builder takes the template's LItemComb groups and either a cached node or the shared bundle
 * data, and the method then attaches phone checks. onDestroy stops those checks and stores
 * collectValues in the bundle under the class's simple name. The next onActivityCreated reads that
 * entry back as its cache.
 */
package com.cyrotor.cces.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;

/**
 * 客户信息
 */
public class FormOneFragment extends MobileBaseFragment {
  private LinearLayout container;
  private FormBuilder controller;

  public FormOneFragment() {
  }

  public FormOneFragment(DataHolder holder) {
    super(holder);
  }

  private void initContainer() {
    container = (LinearLayout) findViewById(R.id.__layout_2);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.main_add_customer_layout, null);
  }

  public FormBuilder getController() {
    return controller;
  }


  @Override
  public void onActivityCreated(int type, Bundle savedInstanceState) {
    super.onActivityCreated(type, savedInstanceState);
    // The container is looked up only when this call created the view; the controller check below
    // keeps any controller that was already built.
    if (ifCreateView()) {
      initContainer();
    }
    if (controller == null) {
      boolean initValues = false;
      // The cache is keyed by class name. With no cache, the controller edits the shared bundle
      // data directly, and initValues is set to true.
      DataNode cacheCollection = bundle.getItem(this.getClass().getSimpleName());
      if (cacheCollection == null) {
        cacheCollection = bundle.getData();
        initValues = true;
      } else {
        // Only a cached node gets the bundle's current _IfFreeze copied in, so the flag follows
        // the bundle rather than the value saved at destroy time.
        String cacheFreeze = bundle.getString("_IfFreeze");
        cacheCollection.putValue("_IfFreeze", cacheFreeze);
      }

      controller = new FormBuilder(this, getLayoutInflater(), container,
          bundle.getBackup().getChildren("LItemComb"), cacheCollection, initValues);
      controller.render();

      addPhoneCheck(controller.getView("ContactNumber"));
      addPhoneCheck2(controller.getView("ContactNumber2"));

      TextView callDate = (TextView) controller.getView("CallDate");
      if (callDate != null) {
        // CallDate is set to today only while it is empty, so a restored or template value is
        // kept.
        if (callDate.getText().length() == 0) {
          callDate.setText(com.cyrotor.cces.util.DateUtils.currentDate());
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    removeTask(phoneTask);
    removeTask(phoneTask2);
    //数据缓存
    bundle.putData(this.getClass().getSimpleName(), controller.collectValues());
    super.onDestroy();
  }
}
