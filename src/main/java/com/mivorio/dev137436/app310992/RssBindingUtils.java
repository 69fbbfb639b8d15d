/*
 * Fills one list row from a cursor over the RSS entries and reads columns by name, so a missing
 * column throws. It prefixes the title when media is on and the entry has a media link, shows the
 * time since publication, and shows the summary or else the description. It also decodes the
 * thumbnail file on the calling thread.
 */
package com.mivorio.dev137436.app310992;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * Binds an RSS entry to a row: title, time since publication, summary, and the cached thumbnail
 * (the entry's _data file) when there is one. Items with media get a play sign before the title.
 */
public class RssBindingUtils extends ItemBindingUtils {
	public RssBindingUtils() {}

	@Override
	public void bind(View row, Cursor c, boolean mediaSupported, float imageRatio) {
		String title = c.getString(c.getColumnIndexOrThrow("title"));
		String mediaLink = c.getString(c.getColumnIndexOrThrow("media_link"));
		if (mediaSupported && mediaLink != null && !mediaLink.equals("")) {
			title = "\u25B6 " + title;
		}
		((TextView) row.findViewById(R.id.rss_title)).setText(title);

		// A missing or unparseable date leaves the time field blank.
		Date pubDate = DateUtils2.parseDate(c.getString(c.getColumnIndexOrThrow("pubdate")));
		((TextView) row.findViewById(R.id.rss_time)).setText(pubDate != null ? DateUtils2.getTimeAgo(pubDate, new Date()) : "");

		String summary = c.getString(c.getColumnIndexOrThrow("summary"));
		if (summary == null || summary.equals("")) {
			summary = c.getString(c.getColumnIndexOrThrow("description"));
		}
		((TextView) row.findViewById(R.id.rss_summary)).setText(summary == null ? "" : Html.fromHtml(summary).toString().trim());

		ImageView thumb = row.findViewById(R.id.rss_thumb);
		String path = c.getString(c.getColumnIndexOrThrow("_data"));
		Bitmap bitmap = path == null || path.equals("") ? null : BitmapFactory.decodeFile(path);
		// Rows are reused, so the image and its visibility are set every time, including when
		// there is no file.
		thumb.setImageBitmap(bitmap);
		thumb.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
		if (bitmap != null && row.getWidth() > 0) {
			// The thumbnail height follows the row width: a width of 1080 and a ratio of 1.5 give
			// 720. It is applied only once the row has a width; before layout the height stays as
			// it was.
			thumb.getLayoutParams().height = Math.round(row.getWidth() / imageRatio);
		}
	}
}
