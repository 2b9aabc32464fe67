/*
 * Downloads the XML at the given URL on a background thread and parses it into a DOM Document.
 * fetchXml returns null on a non-200 status or any failure, logging the exception. This class
 * defines no onPostExecute, so the Document can be reached only through AsyncTask.get or an
 * overriding subclass.
 */
package app.net.tasks;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class XmlFetchTask extends AsyncTask<String, Void, Document> {

    protected Document fetchXml(String... params) {

        Document doc = null;
        InputStream is = null;

        try {
            String urlStr = params[0];

            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // Sends the same request header as HttpUtils.openConnection.
            conn.setRequestProperty("InAppPurchaseCapable", "yes");
            conn.connect();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                doc = db.parse(is);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // The input stream is closed whether or not parsing succeeded.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return doc;
    }


    @Override
    protected Document doInBackground(String... params) {
        return fetchXml(params);
    }

}
