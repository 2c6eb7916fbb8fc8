/*
 * Loads one estate's detail by its EstateID and builds a scrolling page from the result: a header
 * photo gallery, a base-info block with counts, grouped rows or thumbnail strips, and a staff list
 * with call and SMS buttons. onActivityCreated reads the estate node passed through buildArgs into
 * estateInfo and rebinds at once if a loaded result is already stored in the bundle extra.
 * Otherwise onEnterAnimationEnd or onConsume runs loadEstateData, whose task hands a successful
 * result to bindEstate. bindEstate stores that result as the extra, rebuilds every view and keeps
 * the first "Obj" node in estateData, which toggleConcern and onResume later update and rebind
 * into countsView. The two adapters load images asynchronously and keep one load per photo node,
 * remembering only the latest position that asked for it.
 */
package com.cyrotor.other.attention;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.BitmapLoadTask;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.mobile.PhotoShowAct;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.data.Helpers.FilePaths;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.MyHCountsView;
import com.cyrotor.cces.view.MyPhotoGallery;
import com.cyrotor.cces.view.ViewUtils;
import com.cyrotor.other.form.BaseFragment;
import com.cyrotor.other.form.ItemFormBuilder;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EstateDetailAct extends BaseFragment
{

    /**
     * Three parallel two-entry tables read by the same index: index 0 pairs btn_guanzhu, the
     * darker colour and str_already_attention, and index 1 pairs btn_guanzhu_2, the lighter colour
     * and str_attention.
     */
    public static final int[] concernIcons = {R.drawable.btn_guanzhu, R.drawable.btn_guanzhu_2};
    public static final int[] concernColors = {Color.parseColor("#9d0101"), Color.parseColor("#f87373")};
    public static final int[] concernTexts = {R.string.str_already_attention, R.string.str_attention};
    /**
     * Created in bindEstate and null until then, which is why onEnterAnimationEnd and onStop check
     * it before starting or stopping auto play.
     */
    private MyPhotoGallery photoGallery;
    /**
     * Pixel sizes read from dimension resources in initLayoutParams, which must run before any row
     * is built.
     */
    protected int sectionMargin;
    protected int rowVerticalPadding;
    protected int cellMargin;
    protected int horizontalPadding;
    /**
     * These seven layout params are created once in initLayoutParams and shared by every row
     * buildRow makes; their spans and weights decide how many of a row's columns a cell covers.
     */
    protected TableRow.LayoutParams labelParams;
    protected TableRow.LayoutParams valueParams;
    protected TableRow.LayoutParams fullRowParams;
    protected TableRow.LayoutParams wideParams;
    protected TableRow.LayoutParams valueEndParams;
    protected TableRow.LayoutParams secondValueParams;
    protected TableRow.LayoutParams wideValueParams;
    private int grayTextColor;
    private LinearLayout detailLayout;
    /**
     * Gallery size from App, passed to addPhotoGallery and to PhotoGalleryAdapter, which reads
     * index 0 as the load width and index 1 as the load height.
     */
    private int[] screenSizes = App.getGallerySizes();
    /**
     * Attached only to Type "2" rows. It finds the row's node in rowDataByView and merges that
     * row's activity fields with the estate's concern and count fields from estateData and the
     * EstateID from estateInfo, so bindEstate must have run before any click.
     */
    private View.OnClickListener activityClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            DataNode obj = rowDataByView.get(v);
            DataNode node = new DataNode();
            node.putValue("ActivitiesTitle", obj.getRawValue("Content"));
            node.putValue("ShowActivitiesUrl", obj.getRawValue("ShowActivitiesUrl"));
            node.putValue("ActivitiesID", obj.getRawValue("ID"));
            node.putValue("IsConcern", estateData.getRawValue("IsConcern"));
            node.putValue("FocusCount", estateData.getRawValue("FocusCount"));
            node.putValue("ReferralCount", estateData.getRawValue("ReferralCount"));
            node.putValue("EstateName", estateData.getRawValue("EstateName"));
            node.putValue("EstateID", estateInfo.getRawValue("EstateID"));
            to(ActivityDetailFragment.class, ActivityDetailFragment.newInstanceWithType(getBaseItem(), node, "1"));
        }
    };

    /**
     * Shared by the "view more" label of every group, and it passes only the EstateID, so each
     * group's link opens BuildingDynamicFragment with the same argument.
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            DataNode node = new DataNode();
            node.putValue("EstateID", estateInfo.getRawValue("EstateID"));
            to(BuildingDynamicFragment.class, BuildingDynamicFragment.buildParam(getBaseItem(), node));
        }
    };
    /**
     * Reads the staff node that bindEstate set as the tag of each call button and hands it to
     * realizeCall.
     */
    private View.OnClickListener callClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            DataNode node = (DataNode) v.getTag();
            realizeCall(node);
        }
    };
    /**
     * Same as the call listener, but for the SMS button's tag and realizeSMS.
     */
    private View.OnClickListener smsClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            DataNode node = (DataNode) v.getTag();
            realizeSMS(node);
        }
    };
    /**
     * Bound in bindEstate and bound again by toggleConcern and onResume after FocusCount or
     * IsConcern changes.
     */
    private MyHCountsView countsView;
    /**
     * Filled by buildRow for Type "2" rows only, so activityClickListener can get a clicked row's
     * node back.
     */
    private HashMap<View, DataNode> rowDataByView = new HashMap<View, DataNode>();
    /**
     * Kept so onDestroy can hand the running load to removeTask.
     */
    private SafeTask loadTask;
    /**
     * The node passed in through buildArgs under "__Data"; it supplies the EstateID for the query,
     * the picture file paths and navigation, and bindEstate copies BrowseTime into it.
     */
    private DataNode estateInfo;
    /**
     * First "Obj" child of the loaded result; null until bindEstate runs, which onResume checks
     * before writing to it.
     */
    private DataNode estateData;
    private int highlightColor = Color.parseColor("#ff9900");

    /**
     * Adds a horizontal strip of thumbnails for one HouseType group and returns it. A tap opens
     * the image viewer over every item in the strip, starting at the tapped position.
     */
    private View addThumbnailStrip(ViewGroup parent, List<DataNode> photos)
    {
        int[] sizes = App.getThumbSizes();
        HorizontalListView thumbViews = new HorizontalListView(context);
        thumbViews.setDividerWidth(4);
        thumbViews.setPadding(4, 4, 4, 4);
        final ThumbnailAdapter adapter = new ThumbnailAdapter(context, estateInfo.getRawValue("EstateID"), photos, sizes);
        thumbViews.setAdapter(adapter);
        thumbViews.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter replaces a null photo list with an empty one, so items is never null
                // here.
                final List<DataNode> items = adapter.items;
                String[] paths = new String[items.size()];
                String[] titles = new String[items.size()];
                // paths and titles are parallel: index i holds the large local file and the big
                // photo URL of items i, so the viewer's start position lines up with the strip's.
                for (int i = 0, size = items.size(); i < size; i++)
                {
                    paths[i] = adapter.bigFile(items.get(i)).getAbsolutePath();
                    titles[i] = App.getBigPhotoUrl(items.get(i));
                }
                PhotoShowAct.startImageViewer(context, paths, titles, position);
            }
        });
        // Width wraps the content; the height is fixed to the thumbnail height, index 1 of
        // App.getThumbSizes.
        parent.addView(thumbViews, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, sizes[1]));
        return thumbViews;
    }

    /**
     * Builds one table row from a member node, choosing the cell layout from "Type", then pads the
     * row, adds it to the table and returns it so the caller can set its background. An empty Type
     * gives either one wide Content cell or a Name and Content pair; "1" gives Name and Content;
     * "2" gives a highlighted clickable row; "3" gives one to three cells. Any other Type leaves
     * an empty padded row, since txtTitle is never added.
     */
    private TableRow buildRow(TableLayout parent, DataNode obj)
    {
        DataNode node = obj;
        TableRow row = new TableRow(context);
        TextView txtTitle = new TextView(context);
        txtTitle.setTextColor(grayTextColor);
        // With no Type, an empty Name means the row holds only Content, in a cell spanning two
        // columns.
        if (isEmpty(node.getRawValue("Type")))
        {
            if (isEmpty(node.getRawValue("Name")))
            {
                txtTitle.setText(node.getRawValue("Content"));
                row.addView(txtTitle, fullRowParams);
            }
            else
            {
                txtTitle.setText(node.getRawValue("Name"));
                row.addView(txtTitle, labelParams);
                TextView txt2 = new TextView(context);
                txt2.setTextColor(grayTextColor);
                txt2.setText(node.getRawValue("Content"));
                row.addView(txt2, valueEndParams);
            }
        }
        else if ("1".equals(node.getRawValue("Type")))
        {
            txtTitle.setText(node.getRawValue("Name"));
            row.addView(txtTitle, labelParams);
            TextView txt2 = new TextView(context);
            txt2.setTextColor(grayTextColor);
            txt2.setText(node.getRawValue("Content"));
            row.addView(txt2, valueEndParams);
        }
        else if ("2".equals(node.getRawValue("Type")))
        {
            txtTitle.setText(node.getRawValue("Content"));
            txtTitle.setTextColor(highlightColor);
            row.addView(txtTitle, labelParams);
            TextView txt2 = new TextView(context);
            txt2.setTextColor(highlightColor);
            txt2.setBackgroundResource(R.drawable.my_bg_arrow);
            txt2.setText(node.getRawValue("Content1"));
            txt2.setGravity(Gravity.RIGHT);
            row.addView(txt2, valueEndParams);
            // Registering the row here is what lets activityClickListener find this node when the
            // row is tapped.
            rowDataByView.put(row, node);
            row.setOnClickListener(activityClickListener);
        }
        else if ("3".equals(node.getRawValue("Type")))
        {
            txtTitle.setText(node.getRawValue("Content"));
            if (isEmpty(node.getRawValue("Content1")))
            {
                if (isEmpty(node.getRawValue("Content2")))
                {
                    row.addView(txtTitle, wideParams);
                }
                else
                {
                    row.addView(txtTitle, fullRowParams);
                    TextView txt = new TextView(context);
                    txt.setTextColor(grayTextColor);
                    txt.setText(node.getRawValue("Content2"));
                    row.addView(txt, secondValueParams);
                }
            }
            else
            {
                row.addView(txtTitle, valueParams);
                TextView txt = new TextView(context);
                txt.setTextColor(grayTextColor);
                txt.setText(node.getRawValue("Content1"));
                if (isEmpty(node.getRawValue("Content2")))
                {
                    row.addView(txt, wideValueParams);
                }
                else
                {
                    row.addView(txt, valueEndParams);
                    TextView txt2 = new TextView(context);
                    txt2.setTextColor(grayTextColor);
                    txt2.setText(node.getRawValue("Content2"));
                    row.addView(txt2, valueEndParams);
                }
            }
        }
        row.setPadding(horizontalPadding, rowVerticalPadding, horizontalPadding, rowVerticalPadding);
        parent.addView(row);
        return row;
    }

    /**
     * Packs the base item and the estate node for this fragment; onActivityCreated reads the node
     * back from the backup under "__Data", and it must carry EstateID and EstateName.
     */
    public static final DataHolder buildArgs(DataNode item, DataNode obj)
    {
        DataHolder param = new DataHolder();
        setBaseItemParam(param, item);
        param.getBackup().putChild("__Data", obj);
        return param;
    }

    private String getEstateName(DataNode node)
    {
        return node.getRawValue("EstateName");
    }

    /**
     * Loads one staff header picture asynchronously from App.getEmpHeaderUrl, keeping a local copy
     * named after EmpID. A result that arrives after isNotOn() reports true is dropped, so the
     * image view is not touched once the screen has gone.
     */
    private void loadEmpHeader(final ImageView imgHeader , DataNode node)
    {
        BitmapLoadTask task = new BitmapLoadTask(context);
        task.setListener(new BitmapLoadTask.OnBitmapLoadListener()
        {

            public void onBitmapLoaded(Bitmap bmp)
            {
                if (isNotOn())
                {
                    return;
                }
                imgHeader.setImageBitmap(bmp);
            }
        });
        task.execute(App.getEmpHeaderUrl(node), FilePaths.empHeaderFile(node.getRawValue("EmpID")).getAbsolutePath());
    }

    /**
     * Sets the title from estateInfo, adds the back button and creates detailLayout, the container
     * that bindEstate clears and fills; bindEstate depends on this having run.
     */
    private void initTitleBar()
    {
        setTitle(getEstateName(estateInfo));
        setTitleLeftBtn(R.string.btn_back);
        detailLayout = addLinearLayoutParent();
    }

    /**
     * Builds the whole detail page from a loaded result. The result must contain at least one
     * "Obj" child and an "Emps" child; the sections are added in order: gallery, base info,
     * groups, staff.
     */
    private void bindEstate(DataNode node)
    {
        // The result is stored first so that hasExtra() is true from here on. onActivityCreated
        // then rebinds from it, and onEnterAnimationEnd and the progress-dialog dismiss handler
        // skip reloading or leaving.
        this.bundle.setExtra(node);

        // Clearing first lets bindEstate run more than once, such as after a rebind from the
        // stored extra, without duplicating sections.
        detailLayout.removeAllViews();

        photoGallery = addPhotoGallery(detailLayout, screenSizes);
        // Gallery pages come from the result's "Headers" children; the adapter builds file paths
        // from estateInfo's EstateID.
        photoGallery.setAdapter(new PhotoGalleryAdapter(this, estateInfo.getRawValue("EstateID"), node.getChildren("Headers"), screenSizes));
        photoGallery.populateIndicators(ViewUtils.dimenSize(R.dimen.round_2));
        // get(0) needs at least one "Obj" child; this node also becomes estateData for the click
        // listeners and onResume.
        final DataNode estate = node.getChildren("Obj").get(0);
        estateData = estate;

        photoGallery.setAgentFlag(estate.getRawValue("AgentFlag"));

        View baseInfo = getLayoutInflater().inflate(R.layout.nh_main_estate_baseinfo, null);
        countsView = ((MyHCountsView) baseInfo.findViewById(R.id.layout_h));
        View layoutInfo = baseInfo.findViewById(R.id.inner_layout);
        ((TextView) layoutInfo.findViewById(R.id.inner_title)).setText(estate.getRawValue("EstateName"));
        ((TextView) layoutInfo.findViewById(R.id.inner_text)).setText(estate.getRawValue("APrice"));
        ((TextView) layoutInfo.findViewById(R.id.inner_text_2)).setText(estate.getRawValue("DateOpen"));
        // BrowseTime from the loaded estate is copied onto the passed-in node, so the two nodes
        // hold the same value from here on.
        estateInfo.putValue("BrowseTime", estate.getRawValue("BrowseTime"));
        // The callbacks below receive a node from countsView; toggleConcern changes IsConcern and
        // FocusCount on that node in place.
        countsView.bindData(estate);
        countsView.setCallback(new MyHCountsView.CountsClickListener()
        {

            @Override
            public void onBrowseClick(DataNode node)
            {
                ItemNavigator.openStaffList(EstateDetailAct.this, node);
            }

            @Override
            public void onCommentClick(DataNode node)
            {
                ItemNavigator.openCommentList(EstateDetailAct.this, node);
            }

            @Override
            public void onFocusClick(DataNode node)
            {
                EstateDetailAct.this.toggleConcern(node);
            }

            @Override
            public void onReferralClick(DataNode node)
            {
                EstateDetailAct.this.openReferral(node);
            }
        });
        ((TextView) baseInfo.findViewById(R.id.inner_layout_4).findViewById(R.id.inner_text)).setText(estate.getRawValue("Address"));
        detailLayout.addView(baseInfo);

        int dividerColor = getResources().getColor(R.color.line_color);
        int titleColor = getResources().getColor(R.color.txt_black);
        final int moreExtPadding = ViewUtils.dimenSize(R.dimen.round_4);
        // One-dimension-high full-width line placed between staff entries.
        LinearLayout.LayoutParams divideParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, ViewUtils.dimenSize(R.dimen.round_1));

        // Each "Objs" child is one titled group, drawn either as a thumbnail strip or as a table
        // of rows.
        List<DataNode> nodes = estate.getChildren("Objs");
        LinearLayout rowLayout;
        TableLayout rowTable;
        TextView txtMore;
        List<DataNode> members;
        for (int i = 0, size = nodes.size(); i < size; i++)
        {
            DataNode obj = nodes.get(i);
            members = obj.getChildren("GroupMember");
            // HouseType groups get only a title and, when they have members, a thumbnail strip;
            // continue skips the table and the "view more" link.
            if ("HouseType".equals(obj.getRawValue("TypeName")))
            {
                rowLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.nh__row_item, null);

                TextView title = (TextView) rowLayout.findViewById(R.id.row_title);
                title.setText(obj.getRawValue("GroupName"));
                title.setTextColor(titleColor);

                detailLayout.addView(rowLayout);

                if (members != null && members.size() > 0)
                {
                    addThumbnailStrip(detailLayout, members);
                }
                continue;
            }
            rowLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.nh__row_item, null);

            TextView title = (TextView) rowLayout.findViewById(R.id.row_title);
            title.setText(obj.getRawValue("GroupName"));
            title.setTextColor(titleColor);

            LinearLayout rowContent = (LinearLayout) rowLayout.findViewById(R.id.row_layout);
            rowTable = new TableLayout(context);
            rowTable.setPadding(0, rowVerticalPadding, 0, rowVerticalPadding);
            rowContent.addView(rowTable);

            // Unlike the HouseType branch, members is used here with no null check, so these
            // groups are expected to carry a GroupMember list. j & 1 gives 0, 1, 0, 1 for j = 0,
            // 1, 2, 3.
            for (int j = 0, jSize = members.size(); j < jSize; j++)
            {
                DataNode member = members.get(j);
                // rows alternate between the two cell backgrounds
                buildRow(rowTable, member).setBackgroundResource(ItemFormBuilder.cellBackgrounds[j & 1]);
            }
            // The "view more" link is added only when IsMore is exactly "1".
            if ("1".equals(obj.getRawValue("IsMore")))
            {
                txtMore = new TextView(context);
                txtMore.setText(R.string.str_view_more);
                txtMore.setPadding(moreExtPadding, moreExtPadding, moreExtPadding, moreExtPadding);
                txtMore.setOnClickListener(moreClickListener);
                txtMore.setGravity(Gravity.RIGHT);
                txtMore.setTag(obj);
                rowContent.addView(txtMore);
            }
            detailLayout.addView(rowLayout);
        }

        // The result must contain "Emps"; the staff section appears only when it has at least one
        // member.
        DataNode emp = node.getChild("Emps");
        List<DataNode> empMembers = emp.getChildren("GroupMember");
        if (empMembers.size() > 0)
        {
            rowLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.nh__row_item, null);
            LinearLayout empLayout = ((LinearLayout) rowLayout.findViewById(R.id.row_layout));

            TextView txtTitle = (TextView) rowLayout.findViewById(R.id.row_title);
            txtTitle.setText(emp.getRawValue("GroupName"));
            txtTitle.setTextColor(titleColor);
            int total = empMembers.size();
            for (int i = 0; i < total; i++)
            {
                final DataNode infoNode = empMembers.get(i);
                View empInfo = getLayoutInflater().inflate(R.layout.nh_main_estate_emp, null);
                loadEmpHeader((ImageView) empInfo.findViewById(R.id.inner_header), infoNode);
                ((TextView) empInfo.findViewById(R.id.inner_title)).setText(infoNode.getRawValue("EmpName") + "(" + infoNode.getRawValue("RoleName") + ")");
                ((TextView) empInfo.findViewById(R.id.inner_text)).setText(infoNode.getRawValue("DeptName"));
                // The short number, when present, is appended after the mobile number: Mobile
                // "123" with ShortMobile "45" shows "123, 45".
                if (infoNode.isEmpty("ShortMobile"))
                {
                    ((TextView) empInfo.findViewById(R.id.inner_text_2)).setText(infoNode.getRawValue("Mobile"));
                }
                else
                {
                    ((TextView) empInfo.findViewById(R.id.inner_text_2)).setText(infoNode.getRawValue("Mobile") + ", " + infoNode.getRawValue("ShortMobile"));
                }
                // The tag set on each button is the node that callClickListener and
                // smsClickListener read back.
                empInfo.findViewById(R.id.inner_img_2).setTag(infoNode);
                empInfo.findViewById(R.id.inner_img_2).setOnClickListener(callClickListener);
                empInfo.findViewById(R.id.inner_img_3).setTag(infoNode);
                empInfo.findViewById(R.id.inner_img_3).setOnClickListener(smsClickListener);
                empLayout.addView(empInfo);
                // Dividers go only between entries: three staff members get two dividers.
                if (i != total - 1)
                {
                    View divider = new View(context);
                    divider.setBackgroundColor(dividerColor);
                    empLayout.addView(divider, divideParams);
                }
            }
            detailLayout.addView(rowLayout);
        }
        // Auto play starts only once every section is built; onEnterAnimationEnd starts it again
        // when the gallery already exists.
        photoGallery.startAutoPlay();
    }

    /**
     * Sets the spans and weights that buildRow relies on. labelParams has no weight; fullRowParams
     * spans 2 and wideParams spans 3, each with weight 1; wideValueParams spans 2 with weight 2;
     * valueEndParams, secondValueParams and wideValueParams keep a left gap from the previous
     * cell.
     */
    private void initLayoutParams()
    {
        sectionMargin = ViewUtils.dimenSize(R.dimen.round_28);
        rowVerticalPadding = ViewUtils.dimenSize(R.dimen.round_2);
        cellMargin = ViewUtils.dimenSize(R.dimen.round_4);
        horizontalPadding = ViewUtils.dimenSize(R.dimen.round_8);

        labelParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        valueParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        fullRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        wideParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        valueEndParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        secondValueParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        wideValueParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

        valueParams.weight = 1f;
        fullRowParams.weight = 1f;
        fullRowParams.span = 2;
        wideParams.weight = 1f;
        wideParams.span = 3;
        valueEndParams.weight = 1f;
        valueEndParams.leftMargin = ViewUtils.dimenSize(R.dimen.round_8);
        secondValueParams.leftMargin = ViewUtils.dimenSize(R.dimen.round_8);
        wideValueParams.weight = 2f;
        wideValueParams.leftMargin = ViewUtils.dimenSize(R.dimen.round_8);
        wideValueParams.span = 2;

        grayTextColor = getResources().getColor(R.color.txt_gray);
    }

    /**
     * Flips the concern state of the node from countsView: wanted is true unless IsConcern is "1".
     * On success the count is changed locally with no reload, for example FocusCount "5" while not
     * concerned becomes "6" with IsConcern "1", and a count that does not parse starts from 0. On
     * failure the result is shown and the node is left unchanged.
     */
    private void toggleConcern(final DataNode data)
    {
        final boolean wanted = !"1".equals(data.getRawValue("IsConcern"));
        ConcernTask.createConcernTask(context, data, wanted, new ResultCallback()
        {

            @Override
            public void onResult(Result result)
            {
                if (result.isSuccess())
                {
                    showToast(result.getMessage());
                    int focus = NumberUtils.parseIntOrZero(data.getRawValue("FocusCount"));
                    if (wanted)
                    {
                        focus++;
                        data.putValue("IsConcern", "1");
                    }
                    else
                    {
                        focus--;
                        data.putValue("IsConcern", "0");
                    }
                    data.putValue("FocusCount", "" + focus);
                    countsView.bindData(data);
                    // Runs only after a successful change, with the base item parameters and true.
                    setCanSearch(getBaseItemParam(), true);
                }
                else
                {
                    result.show(context);
                }
            }
        });
    }

    private void openReferral(DataNode data)
    {
        ItemNavigator.openCustomerList(this, data);
    }

    /**
     * Starts the detail query with a progress dialog. doInBackground and onPostExecute only
     * delegate to fetchResult and handleResult, and a successful result goes to bindEstate. When
     * the dialog is dismissed and no result has been stored in the extra, the fragment leaves, so
     * a failed or abandoned load does not leave an empty page open.
     */
    public void loadEstateData()
    {
        loadTask = new SafeTask(context)
        {

            public Result fetchResult(XmlBuilder... builders)
            {
                QueryBuilder queryBuilder = new QueryBuilder();
                // The query filters on EstateID only, taken from the node passed in through
                // buildArgs.
                queryBuilder.addEquals("EstateID", estateInfo.getRawValue("EstateID"));
                return App.sessionManager.getEstateDetail(queryBuilder);
            }

            public void handleResult(Result result)
            {
                if (result.isSuccess())
                {
                    EstateDetailAct.this.bindEstate(result.getData());
                }
                else
                {
                    result.show(context);
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... params)
            {
                return fetchResult(params);
            }

            @Override
            public void onPostExecute(Result result)
            {
                handleResult(result);
            }

            @Override
            public void onProgressDialogDismiss()
            {
                if (!EstateDetailAct.this.bundle.hasExtra())
                {
                    back();
                }
            }
        };
        loadTask.setProgressDialog(getString(R.string.progress_loading));
        // fetchResult ignores its builders, so an empty array is enough.
        loadTask.execute(new XmlBuilder[0]);
    }

    /**
     * Order matters here: the layout params must exist before any row is built, and estateInfo
     * must be read before the title is set or the page is bound. A stored result is rebound
     * straight away without a new query.
     */
    @Override
    public void onActivityCreated(int layoutId, Bundle savedInstanceState)
    {
        super.onActivityCreated(layoutId, savedInstanceState);
        initLayoutParams();
        estateInfo = bundle.getBackup().getChild("__Data");
        if (ifCreateView())
        {
            initTitleBar();
        }
        if (bundle.hasExtra())
        {
            bindEstate(bundle.getExtra());
        }
    }

    /**
     * Only the left title-bar button is handled here, and it goes back.
     */
    @Override
    public void onClick(View view)
    {
        super.onClick(view);
        switch (view.getId())
        {
        case R.id.titlebar_btn_left:
            back();
            break;
        default:
            break;
        }
    }

    /**
     * Runs the same full reload as the first load.
     */
    @Override
    protected void onConsume()
    {
        loadEstateData();
    }

    /**
     * The load task is handed to removeTask before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        removeTask(loadTask);
        super.onDestroy();
    }

    /**
     * The query runs only when no result is stored yet, so a page rebuilt from the extra is not
     * fetched again.
     */
    @Override
    public void onEnterAnimationEnd()
    {
        super.onEnterAnimationEnd();
        if (!bundle.hasExtra())
        {
            loadEstateData();
        }
        if (photoGallery != null)
        {
            photoGallery.startAutoPlay();
        }
    }

    /**
     * Another screen may leave "_From", "FocusCount" and "IsConcern" in the base item. When
     * "_From" is set, the last two are copied into estateData and redrawn, and all three are
     * cleared so the update is applied only once.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (!isEmpty(getBaseItem("_From")))
        {
            if (estateData != null)
            {
                estateData.putValue("FocusCount", getBaseItem("FocusCount"));
                estateData.putValue("IsConcern", getBaseItem("IsConcern"));
                countsView.bindData(estateData);
            }
            setBaseItem("_From", null);
            setBaseItem("FocusCount", null);
            setBaseItem("IsConcern", null);
        }
    }

    /**
     * Pairs with startAutoPlay in bindEstate and onEnterAnimationEnd, so the gallery stops
     * advancing while the screen is stopped.
     */
    @Override
    public void onStop()
    {
        if (photoGallery != null)
        {
            photoGallery.stopAutoPlay();
        }
        super.onStop();
    }

    /**
     * Pager adapter for the header photos. createView makes a view, records it in viewCache under
     * its position and starts its load, and a tap opens the viewer over every photo's local file
     * and URL.
     */
    public static class PhotoGalleryAdapter extends MyPhotoGallery.PhotoPagerAdapter<DataNode>
    {

        private String estateId;
        private BaseFragment activity;
        /**
         * A key here means a load for that photo is already running; the value is the latest
         * position that asked for it.
         */
        private HashMap<DataNode, Integer> pendingPositions = new HashMap<DataNode, Integer>();
        private int thumbWidth;
        private int thumbHeight;

        public PhotoGalleryAdapter(BaseFragment activity, String estateId, List<DataNode> photos, int[] sizes)
        {
            super(activity.context, photos);
            this.activity = activity;
            this.estateId = estateId;
            thumbWidth = sizes[0];
            thumbHeight = sizes[1];
        }

        @Override
        public View createView(ViewGroup container, int position)
        {
            ImageView view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setOnClickListener(this);
            // The position tag is what onClick reads to pick the viewer's starting photo.
            view.setTag(position);
            viewCache.put(position, view);
            loadPhoto(position, getItem(position));
            return view;
        }

        public File photoFile(DataNode data)
        {
            return FilePaths.estatePictureFile(estateId, data.getRawValue("ImageID"));
        }

        @Override
        public String getDescription(int position)
        {
            return super.getDescription(position);
        }

        /**
         * Requests for the same photo node while its load runs do not start a second task.
         * Example: the photo is asked for at position 1 and then at 4 before it finishes; the
         * second call only moves the map entry to 4 and skips the placeholder, and the bitmap
         * later goes to the view at 4.
         */
        public void loadPhoto(int position, final DataNode photo)
        {
            // already loading: only remember the latest position for this photo
            if (pendingPositions.containsKey(photo))
            {
                pendingPositions.put(photo, position);
                return;
            }
            pendingPositions.put(photo, position);

            ((ImageView) viewCache.get(position)).setImageResource(R.drawable.bg_default_photo);
            File file = photoFile(photo);
            BitmapLoadTask task = new BitmapLoadTask(context);
            task.setListener(new BitmapLoadTask.OnBitmapLoadListener()
            {

                @Override
                public void onBitmapLoaded(Bitmap bmp)
                {
                    // A result arriving after the fragment is no longer on is dropped.
                    if (activity.isNotOn())
                    {
                        return;
                    }
                    // The entry is removed on completion, so a later request for this photo starts
                    // a new load.
                    int pos = pendingPositions.get(photo);
                    pendingPositions.remove(photo);
                    // A null bitmap, or no view at that position, falls back to the default photo
                    // only when a view exists.
                    if (bmp != null && viewCache.get(pos) != null)
                    {
                        ((ImageView) viewCache.get(pos)).setImageBitmap(bmp);
                    }
                    else
                    {
                        if (viewCache.get(pos) != null)
                            ((ImageView) viewCache.get(pos)).setImageResource(R.drawable.bg_default_photo);
                    }
                }
            });
            task.setWidth(thumbWidth);
            task.setHeight(thumbHeight);
            // The download uses App.getPhotoUrl with the estate picture file as its local path, at
            // the gallery size set just above.
            task.execute(new String[] {App.getPhotoUrl(photo), file.getAbsolutePath()});
        }

        @Override
        public void onClick(View view)
        {
            int pos = (Integer) view.getTag();
            String[] paths = new String[items.size()];
            String[] titles = new String[items.size()];
            for (int i = 0, size = items.size(); i < size; i++)
            {
                paths[i] = photoFile(items.get(i)).getAbsolutePath();
                titles[i] = App.getPhotoUrl(items.get(i));
            }
            // getRealPosition turns the pager's position tag into an index into items, matching
            // the arrays built above.
            PhotoShowAct.startImageViewer(context, paths, titles, getRealPosition(pos));
        }
    }

    /**
     * List adapter for a HouseType thumbnail strip, using the same one-load-per-photo scheme as
     * PhotoGalleryAdapter but tracking its views in imageViewsByPos. Thumbnails and large pictures
     * are separate local files, the large one named with a "big_" prefix.
     */
    public static class ThumbnailAdapter extends BaseAdapter implements View.OnClickListener
    {

        private List<DataNode> items;
        private Context context;
        private HashMap<DataNode, Integer> positionByData = new HashMap<DataNode, Integer>();
        private HashMap<Integer, ImageView> imageViewsByPos = new HashMap<Integer, ImageView>();
        private String estateId;

        private int thumbWidth;
        private int thumbHeight;

        public ThumbnailAdapter(Context activity, String estateId, List<DataNode> photos, int[] sizes)
        {
            this.estateId = estateId;
            this.context = activity;
            thumbWidth = sizes[0];
            thumbHeight = sizes[1];
            this.items = photos;
            // A null list becomes empty, so getCount returns 0 and the click handlers build empty
            // arrays.
            if (this.items == null)
            {
                this.items = new ArrayList<DataNode>();
            }
        }

        public File thumbFile(DataNode data)
        {
            return FilePaths.estatePictureFile(estateId, data.getRawValue("ImageID"));
        }

        /**
         * Same dedupe as PhotoGalleryAdapter.loadPhoto: while a photo is loading, a new request
         * only moves its target position. The placeholder line expects getView to have put a view
         * at this position first.
         */
        public void loadThumb(final int position, final DataNode photo)
        {
            // already loading: only remember the latest position for this photo
            if (positionByData.containsKey(photo))
            {
                positionByData.put(photo, position);
                return;
            }
            positionByData.put(photo, position);

            imageViewsByPos.get(position).setImageResource(R.drawable.bg_default_photo);
            File file = thumbFile(photo);
            BitmapLoadTask task = new BitmapLoadTask(context);
            task.setListener(new BitmapLoadTask.OnBitmapLoadListener()
            {

                @Override
                public void onBitmapLoaded(Bitmap bmp)
                {
                    // The entry is cleared on completion, so a later getView for this photo starts
                    // a new load.
                    int pos = positionByData.get(photo);
                    positionByData.remove(photo);
                    if (bmp != null && imageViewsByPos.get(pos) != null)
                    {
                        imageViewsByPos.get(pos).setImageBitmap(bmp);
                    }
                    else
                    {
                        if (imageViewsByPos.get(pos) != null)
                            imageViewsByPos.get(pos).setImageResource(R.drawable.bg_default_photo);
                    }
                }
            });
            task.setWidth(thumbWidth);
            task.setHeight(thumbHeight);
            task.execute(new String[] {App.getThumbUrl(photo), file.getAbsolutePath()});
        }

        public File bigFile(DataNode data)
        {
            // The "big_" prefix gives the large copy a file name apart from the thumbnail's.
            return FilePaths.estatePictureFile(estateId, "big_" + data.getRawValue("ImageID"));
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        /**
         * Returns the position itself, not the node; items.get is used wherever the node is
         * needed.
         */
        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * A new view is made on every call, and the map entry for the position is replaced, so a
         * finished load draws into the latest view for that position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ImageView view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setTag(position);
            view.setMaxWidth(thumbWidth);
            view.setMinimumWidth(thumbWidth);
            view.setMaxHeight(thumbHeight);
            view.setMinimumHeight(thumbHeight);
            imageViewsByPos.put(position, view);
            loadThumb(position, items.get(position));
            return view;
        }

        /**
         * Builds the same parallel arrays as the strip's item listener, but with thumbnail URLs as
         * titles, and starts at the position tag.
         */
        @Override
        public void onClick(View view)
        {
            int pos = (Integer) view.getTag();
            String[] paths = new String[items.size()];
            String[] titles = new String[items.size()];
            for (int i = 0, size = items.size(); i < size; i++)
            {
                paths[i] = bigFile(items.get(i)).getAbsolutePath();
                titles[i] = App.getThumbUrl(items.get(i));
            }
            PhotoShowAct.startImageViewer(context, paths, titles, pos);
        }
    }

}
