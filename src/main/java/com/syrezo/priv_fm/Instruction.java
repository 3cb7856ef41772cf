/*
 * Shows a five-page swipeable walkthrough in a ViewPager inside the host MainActivity, with a
 * progress bar that fills one step per page. onCreateView connects a pager adapter that builds
 * each page on demand and a page-change listener that animates the bar and hides the swipe arrow
 * on the last page. Pages 1 to 3 reuse one bubble layout with different icons and strings, while
 * the first and last pages have their own layouts. The cancel icon and the last page's buttons
 * leave the walkthrough by asking the activity to run the Login or Join fragment.
 */
package com.syrezo.priv_fm;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Instruction extends Fragment {

    MainActivity context;
    LinearLayout bubbleLeft, bubbleRight;
    ImageView imageviewBubbleLeft, imageviewBubbleRight;
    TextView textviewBubbleLeft, textviewBubbleRight;

    ViewPager        mViewPager;
    private WalkthroughPageChangeListener walkthroughListener;
    private WalkthroughPagerAdapter walkthrough;
    private ImageView imageViewSwipe;

    Boolean finishInstruction = false;

    ImageView imageViewCancel;
    ProgressBar progressbarInstruction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) 
    {

      
        // The cast needs the host to be a MainActivity, and any other activity throws
        // ClassCastException here. The same reference serves every click handler and the page
        // listener below.
        context = (MainActivity) getActivity();
        context.hideProgressBar();
        // The instruction is marked completed as soon as the view is built, and again when the
        // last page is selected.
        context.setInstructionCompleted();
        
        View view = inflater.inflate(R.layout.instruction, null);
        
        imageViewCancel         = (ImageView) view.findViewById(R.id.imageview_instruction_cancel);
        imageViewSwipe          = (ImageView) view.findViewById(R.id.imageview_swipe);
        progressbarInstruction  = (ProgressBar) view.findViewById(R.id.progressbar_instruction);
        // The layout gives the bar the max STEP_SIZE*MAX_VIEWS that animateProgress sets again, so
        // before a page is selected this shows the first step.
        progressbarInstruction.setProgress(STEP_SIZE);

        //set walkthrough
        walkthrough         = new WalkthroughPagerAdapter();
        walkthroughListener = new WalkthroughPageChangeListener();
        mViewPager          = (ViewPager) view.findViewById(R.id.view_pager);
        mViewPager.setAdapter(walkthrough);
        // onPageSelected does not fire for the page shown at start. It fires only on later
        // changes, including those made by the swipe icon.
        mViewPager.setOnPageChangeListener(walkthroughListener);
        

        
        imageViewCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling skips the rest of the walkthrough and runs the Login fragment under
                // the tag "login", with no arguments.
                context.runFragment(new Login(),
                                    "login",
                                    null);
            }
        });
        

        imageViewSwipe.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves on until the last page, MAX_VIEWS - 1.
                if (mViewPager.getCurrentItem() < MAX_VIEWS - 1){
                    // Smooth-scrolls to the next page, and the resulting selection reaches
                    // onPageSelected, which animates the bar.
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1, true);
                }
            }
        });
        
      
        

        return view;
    }


     
    /**
     * MAX_VIEWS is both the page count the adapter reports and the number of steps on the bar.
     * With STEP_SIZE 100 the bar's max is 500.
     */
    private static final int MAX_VIEWS = 5;
    private static final int STEP_SIZE = 100;


    /**
     * step counts from 1, so step 3 animates the bar to 300 of 500, three fifths full.
     */
    void animateProgress(int step){

        // Set on every call so the max always equals STEP_SIZE*MAX_VIEWS.
        progressbarInstruction.setMax(STEP_SIZE*MAX_VIEWS);
        // The animator drives the progress setter from the bar's current value to the target, so
        // going back a page animates the bar down too.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressbarInstruction, "progress", STEP_SIZE*step);
        animation.setDuration(512); // 0.5 second
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();

    }
    

    class WalkthroughPageChangeListener implements OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels)
        {

        }

        @Override
        public void onPageSelected(int position) {

            // Restored on each selection, so going back from the last page brings the arrow back.
            imageViewSwipe.setVisibility(View.VISIBLE);

            // Page position p maps to step p+1, so selecting page 2 animates to 300. Positions
            // outside 0 to 4 change nothing.
            switch (position) {
                case 0:
                    animateProgress(1);
                    break;

                case 1:
                    animateProgress(2);
                    break;

                case 2:
                    animateProgress(3);
                    break;

                case 3:
                    animateProgress(4);

                    break;

                case 4:
                    // The last page has no next page, so the arrow goes and the bar fills to 500.
                    imageViewSwipe.setVisibility(View.GONE);
                    context.setInstructionCompleted();

                    animateProgress(5);
                    break;

                default:
                break;

            }
        }
    }
    
    /**
     * Swings a view into place by rotating it upright about its centre while sliding it back to
     * its own position, both over 500 ms. When from is 0 it starts at -90 degrees and -300 pixels,
     * on the left; any other value starts at +90 degrees and +300 pixels.
     */
    private void animateImageView(View imageView, int from){
        
        int duration = 500;
        int offset = 0;
        
        float fromDegrees = from == 0 ? -90 : 90;
        int fromCoordinate = from == 0 ? -300 : 300;
        
        // The set shares one interpolator between its two animations, and fill-after keeps the
        // view at the end state once they finish.
        final AnimationSet set = new AnimationSet(true);
        set.setFillAfter(true); 

        RotateAnimation rotate = new RotateAnimation(fromDegrees, 0,
                                                     Animation.RELATIVE_TO_SELF, 0.5f,
                                                     Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setStartOffset(offset);
        rotate.setDuration(duration);

        TranslateAnimation moveLefttoRight = new TranslateAnimation(fromCoordinate, 0, 0, 0);
        moveLefttoRight.setStartOffset(offset);
        moveLefttoRight.setDuration(duration);

        set.addAnimation(rotate);
        set.addAnimation(moveLefttoRight);
        
        imageView.startAnimation(set);
          
    }
    
    /**
     * Builds each page lazily as the pager asks for it and removes it when the pager drops it. The
     * page view itself serves as the key object.
     */
    class WalkthroughPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return MAX_VIEWS;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // instantiateItem returns the very view it added, so identity is the match.
            return v == o;
        }

        /**
         * Each call inflates all three layouts and keeps only the one the position needs. It also
         * rewrites the fragment's bubble fields, so once the pager preloads neighbouring pages
         * those fields refer to the page instantiated most recently.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                                                               Context.LAYOUT_INFLATER_SERVICE);

            View v = inflater.inflate(R.layout.instruction_step_content, null);
            bubbleLeft = (LinearLayout) v.findViewById(R.id.bubble_left);
            bubbleRight = (LinearLayout) v.findViewById(R.id.bubble_right);
            imageviewBubbleLeft = (ImageView) v.findViewById(R.id.imageview_instruction_bubble_left);
            imageviewBubbleRight = (ImageView) v.findViewById(R.id.imageview_instruction_bubble_right);
            textviewBubbleLeft = (TextView) v.findViewById(R.id.textview_instruction_bubble_left);
            textviewBubbleRight = (TextView) v.findViewById(R.id.textview_instruction_bubble_right);
            
            View lastStep = inflater.inflate(R.layout.instruction_last_step, null);
            TextView view = (TextView) lastStep.findViewById(R.id.textview_instruction_question);
            Button buttonJoin = (Button) lastStep.findViewById(R.id.button_instruction_join);
            Button buttonLogin = (Button) lastStep.findViewById(R.id.button_instruction_login);            
            
            
            View firstStep = inflater.inflate(R.layout.instruction_first_step, null);
            ImageView imageViewFirstPage = (ImageView) firstStep.findViewById(R.id.imageview_instruction_first_page);

            
            // Only the last-step layout is ever shown, on page 4. There Join opens registration
            // and Login opens the sign-in fragment.
            buttonJoin.setOnClickListener(new OnClickListener() {           
                @Override
                public void onClick(View v) {
                    context.runFragment(new Join(),
                            "join",
                            null);
                }
            });
            
            buttonLogin.setOnClickListener(new OnClickListener() {           
                @Override
                public void onClick(View v) {
                    context.runFragment(new Login(),
                            "login",
                            null);
                }
            });

            // Pages 0 and 4 return their own layouts at once. Pages 1 to 3 fill the shared bubble
            // layout and fall through to add it below.
            switch (position) {
                
                case 0:
                    ((ViewPager) container).addView(firstStep, 0);
                    return firstStep;

                case 1:
                    imageviewBubbleLeft.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_done_blue));
                    imageviewBubbleRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_star));
                    
                    textviewBubbleLeft.setText(getResources().getString(R.string.instruction_text_step2_bubleleft));
                    textviewBubbleRight.setText(getResources().getString(R.string.instruction_text_step2_bubleright));
                    break;

                case 2:
                    imageviewBubbleLeft.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_ban_blue));
                    imageviewBubbleRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_accounts));
                    
                    textviewBubbleLeft.setText(getResources().getString(R.string.instruction_text_step3_bubleleft));
                    textviewBubbleRight.setText(getResources().getString(R.string.instruction_text_step3_bubleright));
                    break;

                case 3:
                    
                    imageviewBubbleLeft.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_star_blue));
                    imageviewBubbleRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_done));
                    
                    textviewBubbleLeft.setText(getResources().getString(R.string.instruction_text_step4_bubleleft));
                    textviewBubbleRight.setText(getResources().getString(R.string.instruction_text_step4_bubleright));
                    break;

                case 4:
                    
                    ((ViewPager) container).addView(lastStep, 0);
                    return lastStep;
                    
            }
            
            ((ViewPager) container).addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object)
        {
            // Works because the object returned by instantiateItem is the page view itself.
            container.removeView((View) object);
        }
    }
      

    
}
