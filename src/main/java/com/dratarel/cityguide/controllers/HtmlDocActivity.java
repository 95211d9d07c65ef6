/*
 * Shows one of three kinds of content in a WebView, chosen by which extra is present, in this
 * order: a stored page found by its slug, a URL, or a single image. A page is read in the current
 * language, falling back to the default language. A page marked as a link is opened through an
 * external view intent, and this activity then finishes. The image case is deferred to
 * onWindowFocusChanged, where the WebView width is known; the showImage flag makes it run once.
 */
package com.dratarel.cityguide.controllers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.models.Page;
import com.dratarel.cityguide.models.PageDao;
import com.dratarel.cityguide.models.PageTranslation;
import com.dratarel.cityguide.utils.CommonHelper;

import java.util.List;

public class HtmlDocActivity extends BaseActivity {
	
	public static final String HTML_DOC_PATH_KEY = "htmlDocPath";
    public static final String HTML_DOC_NAME_KEY = "htmlDocName";

	public static final String HTML_CENTER_IMAGE_URL_KEY = "centerImageUrl";

    boolean showImage = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		this.activityKey = CommonHelper.AvalibleActivities.HtmlDocActivity;
		this.setActivityName(this.getString(R.string.html_doc_activity));
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_doc_activity);
		
		String docUrl = getIntent().getStringExtra(HTML_DOC_PATH_KEY);
        String docName = getIntent().getStringExtra(HTML_DOC_NAME_KEY);
        String imageUrl = getIntent().getStringExtra(HTML_CENTER_IMAGE_URL_KEY);

		
		WebView htmlView = (WebView)findViewById(R.id.htmlView);

		// The slug extra takes priority over the URL and image extras.
		if(docName != null){
			String content="";

            List<Page> pagesDbList = CommonHelper.pageDao.queryBuilder().where(PageDao.Properties.Slug.eq(docName)).build().list();

            if(pagesDbList.size() > 0) {
                PageTranslation pt = pagesDbList.get(0).getPageTranslationForLanguage(commonHelper.getCurrentLanguage(),
                        commonHelper.getDefaultLanguage());

                if(pt != null){
                    content = pt.getContent();

                    // For a link page the content is the target URI; the activity finishes even
                    // when nothing can open it, since the exception is ignored.
                    if(pt.getIsLink()){
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        try {
                            intent.setData(Uri.parse(content));
                            startActivity(intent);
                        } catch (Exception ex){

                        }
                        finish();
                    } else  {
                        htmlView.loadDataWithBaseURL("blarg://ignored", content, "text/html", "utf-8", "");
                    }

                } else {
                    // With no translation, content is still empty, so a blank page is shown.
                    htmlView.loadDataWithBaseURL("blarg://ignored", content, "text/html", "utf-8", "");
                }
            } else {
                // No page has that slug, so an empty document is loaded.
                htmlView.loadData("", "text/html; charset=utf-8", "UTF-8");
            }

        } else if(docUrl != null && !docUrl.equals("")){

            // Keeps link navigation inside this WebView
            class CustomWebViewClient extends WebViewClient {
                    /**
                     * Loading the URL here and returning true keeps followed links inside this
                     * WebView instead of handing them to another app.
                     */
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            return true;
                    }
            }

            htmlView.setWebViewClient(new CustomWebViewClient());
            htmlView.loadUrl(docUrl);
        } else if(imageUrl != null && !imageUrl.equals("")){
            // Only flags the image, because the view has no laid-out width yet during onCreate.
            showImage = true;
        }
		
        // A transparent background lets the layout behind show through around the content.
        htmlView.setBackgroundColor(Color.TRANSPARENT);
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        // Focus can change many times; the flag is cleared below so the image page loads only
        // once.
        if(showImage){

            WebView htmlView = (WebView)findViewById(R.id.htmlView);
            String imageUrl = getIntent().getStringExtra(HTML_CENTER_IMAGE_URL_KEY);

            int width;

            // The laid-out width, used for both sides of the centering box.
            width = htmlView.getWidth();

            ProgressDialog progDailog = ProgressDialog.show(this, "","", true);

            WebViewClient client = new WebViewClient(){

                @Override
                public void onPageFinished(WebView view, final String url) {

                    // Closes the spinner once the image page has finished loading.
                    progDailog.cancel();
                }
            };

            htmlView.setWebViewClient(client);

            // A table cell of width by width pixels centers the image both ways; for a 720 pixel
            // wide view the box is 720 by 720.
            String html = "<!DOCTYPE html><html lang=\"en\"><head><meta name=\"viewport\" content=\"initial-scale=1.0\" /></head><body><div style=\"display: table-cell;vertical-align: middle; text-align: center; width: %dpx; height: %dpx;\"><img src=\"%s\" /></div></body></html>";

            htmlView.loadDataWithBaseURL("blarg://ignored", String.format(html, width, width, imageUrl), "text/html", "utf-8", "");

            showImage = false;

        }

    }

}
