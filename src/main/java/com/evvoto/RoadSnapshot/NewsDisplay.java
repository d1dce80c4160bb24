package com.evvoto.RoadSnapshot;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.SimpleAdapter;

import com.evvoto.RoadSnapshot.DAO.NewsManager;

/**
 * Lists the traffic news (date, title, text); the empty view says when there is none.
 */
public class NewsDisplay extends ListActivity {
	private NewsManager mNews;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);
		getListView().getEmptyView().setVisibility(View.GONE);
		mNews = NewsManager.getInstance(this);
		mShowNews.run();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mShowNews);
	}

	// Fills the list once the load is done, checking again every 100 ms until then.
	final Runnable mShowNews = new Runnable() {
		public void run() {
			if (mNews.isLoading()) {
				mHandler.postDelayed(mShowNews, 100);
				return;
			}
			setListAdapter(new SimpleAdapter(NewsDisplay.this, mNews.getNews(), R.layout.news_row,
					new String[] { "date", "title", "content" },
					new int[] { R.id.news_row_date, R.id.news_row_title, R.id.news_row_content }));
		}
	};
}
