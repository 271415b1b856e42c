/*
 * Shows an about screen whose name, title, HTML description and up to five link icons are filled
 * from string resources, and each view is made visible only when its string is non-empty. onCreate
 * reads each resource and sets the matching view. Each link icon gets a click listener that passes
 * its string to openUrl, which reports failures by toast. A content ad is requested in onCreate
 * and again from onDelayedAdLoad. Most lifecycle and menu overrides only pass through to
 * MivorioActivity.
 */
package com.mivorio.dev236075.app222733;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class About18576 extends MivorioActivity {
	/**
	 * Static, so every instance of this activity shares one checker; only isParentReachable uses
	 * it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 marks an unresolved theme; onCreate resolves it only while it still holds -1, so a value
     * already set is kept.
     */
    int themeId = -1;
    private int secondaryValue = -1;

    /**
     * Web URLs go through tryOpenUrl, and a false result shows a short toast naming the URL.
     * Any other string goes to startUrl, and a missing handler app is caught and reported by toast
     * instead of crashing.
     */
    public final void openUrl(String url) {
        if (IntentUtils.isWebUrl(url)) {
            if (!IntentUtils.tryOpenUrl(this, url)) {
                Toast.makeText(this, getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                IntentUtils.startUrl(this, url);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.About18576_activity_title);
     }

	@Override
    protected String getActivityTypeForAnalytics() {
        // A fixed label, unlike the analytics title, which comes from a localized resource.
        return "About";
    }

	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, so the list can change without
        // touching this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the theme is resolved and before any view lookup below.
        ActivityHelper.apply(this);
        // On a fresh instance themeId is -1, so ThemeHelper is asked once here; any other value
        // skips the lookup.
        if (this.themeId == -1) {
            this.themeId = ThemeHelper.resolveThemeId(this);
        }
        setToolbarTitle(R.string.About18576_activity_title);
        // Every lookup is null-checked, so a layout without one of these ids skips that section
        // instead of throwing.
        TextView tvName = (TextView) findViewById(R.id.name);
        if (tvName != null) {
            String name = getString(R.string.About18576_name);
            // An empty resource string leaves the view untouched, at whatever visibility the
            // layout gives it.
            if (!name.equals("")) {
                tvName.setText(name);
                tvName.setVisibility(View.VISIBLE);
            }
        }
        TextView tvTitle = (TextView) findViewById(R.id.title);
        if (tvTitle != null) {
            String title = getString(R.string.About18576_title);
            if (!title.equals("")) {
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
        TextView tvDescription = (TextView) findViewById(R.id.description);
        if (tvDescription != null) {
            String description = getString(R.string.About18576_description);
            if (!description.equals("")) {
                // Only the description is parsed as HTML, so tags in that resource render as
                // formatting; name and title are set as plain text.
                tvDescription.setText(Html.fromHtml(description));
                tvDescription.setVisibility(View.VISIBLE);
            }
        }
        // Without buttonLayout no link button is wired at all. Any single non-empty link makes the
        // container visible, so it stays hidden only when every link string is empty.
        final RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.buttonLayout);
        if (buttonLayout != null) {
        // All five icons follow one pattern: find the view, read its string, and only if it is
        // non-empty show the container and the icon and bind a click to openUrl.
        ImageView ivSocial = (ImageView) findViewById(R.id.aboutUsFacebook);
        if (ivSocial != null) {
        // Final so the anonymous listener can capture it; a click opens exactly the string read
        // here.
        final String facebook = getString(R.string.About18576_facebook);
            if (!facebook.equals("")) {
                buttonLayout.setVisibility(View.VISIBLE);
                ivSocial.setVisibility(View.VISIBLE);
                ivSocial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        About18576.this.openUrl(facebook);
                    }
                });
            }
        }
        ivSocial = (ImageView) findViewById(R.id.aboutUsTwitter);
        if (ivSocial != null) {
             // The string goes to openUrl unchanged, and what it holds decides which branch
             // openUrl takes.
             final String username = getString(R.string.About18576_twitter);
            if (!username.equals("")) {
                buttonLayout.setVisibility(View.VISIBLE);
                ivSocial.setVisibility(View.VISIBLE);
                ivSocial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        About18576.this.openUrl(username);
                    }
                });
            }
        }
        ivSocial = (ImageView) findViewById(R.id.aboutUsLinkedIn);
        if (ivSocial != null) {
            final String linked = getString(R.string.About18576_linkedin);
            if (!linked.equals("")) {
                buttonLayout.setVisibility(View.VISIBLE);
                ivSocial.setVisibility(View.VISIBLE);
                ivSocial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        About18576.this.openUrl(linked);
                    }
                });
            }
        }
        ivSocial = (ImageView) findViewById(R.id.aboutUsGooglePlus);
        if (ivSocial != null) {
        final String googleplus = getString(R.string.About18576_googleplus);
            if (!googleplus.equals("")) {
                buttonLayout.setVisibility(View.VISIBLE);
                ivSocial.setVisibility(View.VISIBLE);
                ivSocial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        About18576.this.openUrl(googleplus);
                    }
                });
            }
        }
        ivSocial = (ImageView) findViewById(R.id.aboutUsWebsite);
        if (ivSocial != null) {
            final String website = getString(R.string.About18576_website);
            if (!website.equals("")) {
                buttonLayout.setVisibility(View.VISIBLE);
                ivSocial.setVisibility(View.VISIBLE);
                ivSocial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        About18576.this.openUrl(website);
                    }
                });
            }
        }
        }
        // Outside the buttonLayout block, so the ad is requested even when the layout has no link
        // container; if contentAdLayout is absent, findViewById returns null and that null is
        // passed on as is.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad request from onCreate, after the superclass has run its own delayed-load
        // step.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

	@Override
    protected void onPause() {
        super.onPause();
    }

	@Override
    protected void onResume() {
        super.onResume();
    }

	@Override
    protected void onStart() {
        super.onStart();
    }

	@Override
    protected void onStop() {
        super.onStop();
    }

	@Override
	protected void setContentView() {
        // Supplies the about_us_main layout, whose ids onCreate looks up.
        setContentView(R.layout.about_us_main);
    }
}
