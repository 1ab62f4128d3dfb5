/*
 * A relative layout that inflates a marquee and a close control and shows or hides them as a pair.
 * show() reads the marquee text from the main service singleton and, unless it is the literal
 * string "null", posts an update to the UI thread that makes both visible and gives the marquee a
 * one-item list. hide() and the close button both hide the pair and stop the scrolling. show() and
 * hide() post their view changes through the activity the service returns.
 */
package com.selvodex.pwsdk.marquee;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_MainService;

import java.util.ArrayList;
import java.util.List;

public class PW_MarqueeAllView extends RelativeLayout {

    private PW_MarqueeView pwMarqueeView;
    private Context _mContext;
    private ImageButton closeBtn;
    // The close button with its label; shown and hidden with the marquee.
    private View closeNode;
    public PW_MarqueeAllView(Context context) {
        super(context);
        initLayout(context);
    }

    public PW_MarqueeAllView(Context context, AttributeSet attrs) {
        super(context,attrs);
        initLayout(context);
    }

    private void initLayout(Context context){
       // Inflated with no parent and then added as a child below, so the inflated root's XML
       // layout params are dropped and addView's default params apply.
       View view = LayoutInflater.from(context).inflate(R.layout.pw_marquee_all_view_layout,null);
        pwMarqueeView = view.findViewById(R.id.pw_marquee_view11);
        closeBtn = view.findViewById(R.id.pw_close_marquee_btn);
        closeNode = view.findViewById(R.id.pw_close_marquee_node);
        // Does the same work as hide(), but directly, because click callbacks already run on the
        // UI thread.
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                pwMarqueeView.setVisibility(GONE);
                pwMarqueeView.stopScroll();
                closeNode.setVisibility(GONE);
            }
        });
        addView(view);
    }

    /**
     * Can be called from any thread, because isShowMarquee posts every view change to the UI
     * thread.
     */
    public void show(){
        isShowMarquee();
    }

    public void hide(){
        // Logout and login call this from worker threads, so the views change on the UI thread.
        PW_MainService.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pwMarqueeView.setVisibility(GONE);
                pwMarqueeView.stopScroll();
                closeNode.setVisibility(GONE);
            }
        });
    }

    private void isShowMarquee(){
        final String showMarquee = PW_MainService.getInstance().getShowMarquee();

        // The literal text "null" means there is no marquee; any other value, even an empty one,
        // is shown.
        if(!showMarquee.equals("null")){
            // The "view details" label is appended only when a marquee URL exists, as a tap then opens it.
            final String shows = PW_MainService.getInstance().judgeMarqueeUrl()?showMarquee + " 《查看详情》":showMarquee;
            // The marquee takes a list, and here it always holds exactly one entry.
            final List<String> news = new ArrayList<String>();
            news.add(shows);
            PW_MainService.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeNode.setVisibility(VISIBLE);
                    pwMarqueeView.setVisibility(VISIBLE);
                    pwMarqueeView.setData(news);
                    pwMarqueeView.setMovementMethod(PW_MyLinkMovement.getInstance());
                }
            });
        }
    }
}
