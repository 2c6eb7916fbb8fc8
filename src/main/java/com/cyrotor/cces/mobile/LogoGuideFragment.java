/*
 * Shows one guide image whose resource id is kept in the fragment arguments. When a listener is
 * given, the image is stretched to fill the view and a text button is added at the bottom right,
 * which forwards taps to ExperienceListener.onExperienceClick.
 */
package com.cyrotor.cces.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseFragment;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.util.ScreenUtils;

public class LogoGuideFragment extends BaseFragment
{
    private int logoResId;

    private ImageView logoImage;

    private RelativeLayout logoLayout;

    private View experienceButton;

    /**
     * Kept as a plain field, not in the arguments; when it is null, initViews adds no button.
     */
    ExperienceListener listener;

    public LogoGuideFragment()
    {
    }

    /**
     * The resource id goes into the arguments, where initViews reads it after onActivityCreated.
     */
    public LogoGuideFragment(int logoResId, ExperienceListener listener)
    {
        Bundle args = new Bundle();
        args.putInt("logoResId", logoResId);
        setArguments(args);
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.logo_guide__item, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews()
    {
        logoLayout = (RelativeLayout)findViewById(R.id.logo_layout);
        logoImage = (ImageView)findViewById(R.id.logo);
        // Requires arguments set by the two-argument constructor or by setArguments; with none,
        // getArguments() returns null.
        logoResId = getArguments().getInt("logoResId");
        logoImage.setImageResource(logoResId);
        if(listener != null){
            logoImage.setScaleType(ImageView.ScaleType.FIT_XY);
            addExperienceButton();
        }
    }

    private void addExperienceButton()
    {
        // Pins the button to the bottom-right of logo_layout, with dp_12 padding on every side.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        TextView experienceBtn = new TextView(context);
        experienceBtn.setText("立即体验");
        experienceBtn.setTextSize(14);
        experienceBtn.setTextColor(ColorPalette.NAVY_BLUE);
        int padding = ScreenUtils.getDimensionSize(R.dimen.dp_12);
        experienceBtn.setPadding(padding, padding, padding, padding);

        experienceButton = experienceBtn;
        experienceButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                listener.onExperienceClick();
            }
        });
        logoLayout.addView(experienceButton, params);
    }

    public interface ExperienceListener
    {
        public void onExperienceClick();
    }

}
