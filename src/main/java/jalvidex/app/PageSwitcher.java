/*
 * Keeps one of six registration panels on screen by finding each panel by id on every call,
 * setting the unwanted ones to GONE and then making the requested one VISIBLE. The chosen id is
 * written back into the activity's currentPageId, which is the only state this class changes
 * outside the views.
 */
package jalvidex.app;

import android.view.View;

public class PageSwitcher {
    /**
     * Activity whose views are looked up and whose currentPageId field is written; it is set once
     * by the constructor.
     */
    private MainActivity activity;

    PageSwitcher(MainActivity aActivity) {
        activity = aActivity;
    }

    // Shows the given panel, hides the other panels and remembers the current one
    public void showPanel(int pageid) {

        // Panels are looked up again on each call, so an instance holds no view references and can
        // be created for a single switch and dropped, as callers do.
        View header = activity.findViewById(R.id.header);
        View preslidelay = activity.findViewById(R.id.preslide);
        View termslay = activity.findViewById(R.id.termsofuse);
        View countrylay = activity.findViewById(R.id.countrylist);
        View spinnerlay = activity.findViewById(R.id.spinnerpane);
        View mailRegister =  activity.findViewById(R.id.mailregister);

        // Hide all
        if (pageid != R.id.header) {
            // Only a panel that is currently VISIBLE is set to GONE; a panel that is INVISIBLE
            // keeps that state.
            if (header.getVisibility() == View.VISIBLE) header.setVisibility(View.GONE);
        }

        if (pageid != R.id.preslide) {
            if (preslidelay.getVisibility() == View.VISIBLE)
                preslidelay.setVisibility(View.GONE);
        }
        if (pageid != R.id.countrylist) {
            if (countrylay.getVisibility() == View.VISIBLE)
                countrylay.setVisibility(View.GONE);
        }
        if (pageid != R.id.termsofuse) {
            if (termslay.getVisibility() == View.VISIBLE)
                termslay.setVisibility(View.GONE);
        }
        if (pageid != R.id.spinnerpane) {
            if (spinnerlay.getVisibility() == View.VISIBLE)
                spinnerlay.setVisibility(View.GONE);
        }

        if (pageid != R.id.mailregister ) {
            if (mailRegister.getVisibility() ==  View.VISIBLE)
                mailRegister.setVisibility(View.GONE);
        }

        // Show page
        switch (pageid) {

            // An id that matches no case leaves all six panels hidden, and it is still recorded as
            // currentPageId below.
            case R.id.header:
                header.setVisibility(View.VISIBLE);
                break;

            case R.id.preslide:
                preslidelay.setVisibility(View.VISIBLE);
                break;

            case R.id.countrylist:
                countrylay.setVisibility(View.VISIBLE);
                break;

            case R.id.spinnerpane:
                spinnerlay.setVisibility(View.VISIBLE);
                break;

            case R.id.termsofuse:
                termslay.setVisibility(View.VISIBLE);
                break;

            case R.id.mailregister:
                mailRegister.setVisibility(View.VISIBLE);
                break;
        }
        activity.currentPageId = pageid;
    }
}
