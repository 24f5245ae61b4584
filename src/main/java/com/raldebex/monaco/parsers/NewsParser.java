/*
 * Downloads an Atom feed chosen by the app language and a numeric id, and turns each entry into an
 * RssItem. getArticles fetches the whole document with jsoup, then reads from each entry element a
 * title, content, published date, first alternate link, first enclosure url and a site name,
 * cleaning text through Html2Text and StringUtils. An entry that throws while being read is logged
 * and left out, so the list holds only fully read entries and may be empty.
 */
package com.raldebex.monaco.parsers;

import android.content.Context;

import com.raldebex.monaco.models.RssItem;
import com.raldebex.monaco.utils.Html2Text;
import com.raldebex.monaco.utils.StringUtils;
import com.raldebex.monaco.utils.Util;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewsParser {
    public static List<RssItem> getArticles(Context mContext, int id) throws IOException {
        ArrayList<RssItem> result = new ArrayList<>();

        // The feed name joins the language code and id, so id 3 ends in "-3.xml"; connection
        // failures or the 5000 ms timeout reach the caller as IOException.
        Document doc = Jsoup.connect("http://www.news-feed.example/selfoss/rss/asm-" + Util.getLanguage(mContext)+"-"+ id +".xml").userAgent("<Monaco Foot News>").timeout(5000).get();

        Elements items = doc.select("entry");
        for (Element item : items) {
            try {
                Elements titleItem = item.select("title");
                // Only the first title element is the entry title; newlines and tabs are removed
                // so it stays on one line.
                String title = StringUtils.unescapeHTML(Html2Text.htmlText(Html2Text.stripCDATA(titleItem.get(0).text()))).replace("\n", "").replace("\t", "");
                String description = StringUtils.unescapeHTML(Html2Text.htmlText(item.select("content").get(0).text())).replace("\n", "").replace("\t", "");
                // Atom's date form: a literal T, then Z or a numeric offset such as +01:00.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                // With no published element text() is empty, so parse throws and the entry is
                // skipped.
                Date date = format.parse(item.select("published").text());
                String link = null;
                Elements links = item.select("link");
                for (Element l : links) {
                    // The null check keeps the first link whose rel is alternate and ignores later
                    // ones.
                    if (link == null && "alternate".equals(l.attr("rel"))) {
                        link = l.attr("href");
                    }
                }
                Elements enclosures = item.select("enclosure");
                String image = null;
                if (enclosures != null && enclosures.size()>0) {
                    image = enclosures.get(0).attr("url");
                }
                String site = "";
                // A second title element inside the entry, when present, is used as the site name.
                if (titleItem.size()>1 && titleItem.get(1)!=null) {
                    site = StringUtils.unescapeHTML(Html2Text.htmlText(Html2Text.stripCDATA(titleItem.get(1).text()))).replace("\n", "").replace("\t", "");
                }
                if (site.equals("")) {
                    String[] linkParts = link.split("/");
                    if (linkParts.length > 2) {
                        site = linkParts[2];
                    }
                }

                RssItem article = new RssItem();
                article.setTitle(title);
                article.setDescription(description);
                article.setPubDate(date);
                article.setSite(site);
                article.setLink(link);
                article.setImage(image);
                result.add(article);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

}
