/*
 * Looks up a Facebook or Twitter page for an account name and pulls a nickname and avatar URL out
 * of the HTML with regular expressions. It stores both in AppPreferences, keyed by package and
 * account. For any other package the task ends with nothing stored. The page is also written to
 * fb.txt or tw.txt in the app's files directory. downloadPage fetches the page and unescapes two
 * entities, copyStream does the byte copy, and extractText decodes the captured name by parsing it
 * as XML.
 */
package com.cmcm.multiaccount;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.SystemUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class ProfileFetchTask extends AsyncTask<Void, Void, Void> {

    public static final String TAG = Logger.classTag(ProfileFetchTask.class);

    private String packageName;
    private String accountName;

    private String queryUrl;

    public ProfileFetchTask(String packageName, String accountName) {
        this.packageName = packageName;
        this.accountName = accountName;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Sleeps 0 to 4 milliseconds, since nextInt(5) is bounded by 5.
            Thread.sleep(new Random().nextInt(5));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The settings cmcm.profile.facebook.url and cmcm.profile.twitter.url (system properties)
        // name the two profile pages; unset, the app's own addresses stay.
        if (packageName.equals("com.facebook.katana")) {
            // Example: account ann gives results.php?q=ann&type=all&init=srp. The URI builder
            // encodes the name inside the query.
            queryUrl = Uri.parse(System.getProperty("cmcm.profile.facebook.url",
                    "https://www.facebook.com/search/results.php"))
                    .buildUpon().appendQueryParameter("q", accountName)
                    .appendQueryParameter("type", "all")
                    .appendQueryParameter("init", "srp").build().toString();
        } else if (packageName.equals("com.twitter.android")) {
            // The account name is appended unencoded, so the base must end in a slash.
            queryUrl = System.getProperty("cmcm.profile.twitter.url", "https://twitter.com/") + accountName;
        } else {
            Logger.debug(TAG, "unsupported package account!");
            return null;
        }

        Logger.debug(TAG, "query url = " + queryUrl);

        String pageHtml = null;
        if (!TextUtils.isEmpty(queryUrl)) {
            pageHtml = downloadPage(queryUrl);
            Logger.debug(TAG, "html = " + pageHtml);
        }
        // A null or empty page from a failed download skips parsing and storing.
        if (!TextUtils.isEmpty(pageHtml)) {
            // find out the nick name and avatar url from the html page
            String avatarUrl = null;
            String nickName = null;

            // The site is chosen by the host text in the final URL. A configured URL without
            // either host leaves both values null.
            if (queryUrl.contains("facebook.com")) {

                // Tried in order, and the first match wins. The first pattern needs a profile .jpg
                // on the fbcdn.net host; the second accepts any .jpg. Group 1 is the image URL and
                // group 2 the alt text. The greedy .* lets alt come from a later tag than src.
                String[] regexArray = {
                        "src=\"(https://[^\"]*fbcdn.net[^\"]*profile[^\"]*\\.jpg[^\"]*)\".*alt=\"([^\"]+)\"",
                        "src=\"(http[^\"]*\\.jpg[^\"]*)\".*alt=\"([^\"]+)\"" };
                for (int i = 0; i < regexArray.length; i++) {
                    Pattern p = Pattern.compile(regexArray[i]);
                    Matcher m = p.matcher(pageHtml);
                    if (m.find()) {
                        avatarUrl = m.group(1);
                        nickName = extractText(m.group(2));
                        break;
                    }
                }
            } else if (queryUrl.contains("twitter.com")) {
                // the second pattern has alt before src, so its groups are swapped
                String[] regexArray = {
                        "ProfileAvatar-image.*?src=\"(https[^\"]+\\.jpg).*?alt=\"([^\"]+)\"",
                        "ProfileAvatar-image.*?alt=\"([^\"]+)\".*?src=\"(https[^\"]+\\.jpg)" };
                for (int i = 0; i < regexArray.length; i++) {
                    Pattern p = Pattern.compile(regexArray[i]);
                    Matcher m = p.matcher(pageHtml);
                    if (m.find()) {
                        // With i = 0 the URL and name come from groups 1 and 2; with i = 1 they
                        // come from groups 2 and 1.
                        avatarUrl = m.group(1 + i);
                        nickName = extractText(m.group(2 - i));
                        break;
                    }
                }
            }
            Logger.debug(TAG, "nick name = " + nickName);
            Logger.debug(TAG, "avatar url = " + avatarUrl);

            // Stored even when no pattern matched, so a failed scrape saves null for both values.
            AppPreferences.setNickname(packageName, accountName, nickName);
            AppPreferences.setAvatarUrl(packageName, accountName, avatarUrl);

            // write the html page to the app's internal storage
            try {
                String extraName = null;
                if (queryUrl.contains("facebook.com")) {
                    extraName = "fb";
                } else if (queryUrl.contains("twitter.com")) {
                    extraName = "tw";
                }
                // Each run for a site overwrites the same file.
                PrintWriter writer = new PrintWriter(new File(SystemUtils
                        .getAppContext().getFilesDir(), extraName + ".txt"));
                writer.println(pageHtml);
                writer.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Logger.debug(TAG, "failed to load page!");
        }

        return null;
    }

    /**
     * Returns null for null or empty input or when parsing fails. Only the first child node's
     * value is returned, so a tag inside the text cuts the result at that tag.
     */
    public String extractText(String html) {
        String text = null;
        try {
            if (html != null && html.length() > 0) {
                // Example: "Ann &amp; Bo" becomes "<foo>Ann &amp; Bo</foo>", which parses to the
                // text "Ann & Bo".
                String str = "<foo>" + html + "</foo>";
                byte[] buf = str.getBytes("UTF-8");
                InputStream is = new ByteArrayInputStream(buf);
                DocumentBuilderFactory factory = DocumentBuilderFactory
                        .newInstance();
                factory.setIgnoringElementContentWhitespace(true);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(is);
                Element element = doc.getDocumentElement();
                text = element.getFirstChild().getNodeValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    public String downloadPage(String url) {
        String content = null;
        try {
            URLConnection ucon = new URL(url).openConnection();
            // Sends a fixed desktop browser user agent. The patterns in doInBackground are matched
            // against whatever markup the site returns for it.
            ucon.setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
            InputStream openStream = new BufferedInputStream(ucon.getInputStream(),
                    IO_BUFFER_SIZE);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                    byteArrayOutputStream, IO_BUFFER_SIZE);
            copyStream(openStream, bufferedOutputStream);
            // The flush is needed before toString, because the buffered stream may still hold up
            // to 4 KB not yet passed on to the byte array.
            bufferedOutputStream.flush();
            content = byteArrayOutputStream.toString("UTF-8");
            // &quot; is replaced before &amp;, so the text &amp;quot; becomes &quot; rather than a
            // quote mark. extractText can decode that later.
            content = content.replaceAll("&quot;", "\"").replaceAll(
                    "&amp;", "&");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    private void copyStream(InputStream in, OutputStream out)
            throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        // read returns -1 only at end of stream. A read of 0 bytes keeps looping.
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    /**
     * 4 KB, used by both buffered streams and by the copy buffer.
     */
    private static final int IO_BUFFER_SIZE = 4 * 1024;

}
