/*
 * Prints a list of Product rows by building an HTML page and loading it into an off-screen
 * WebView. Once loading finishes, that WebView is handed to the system PrintManager. print loads
 * the labels, opens a UnitDbAdapter and builds the HTML through buildHtml. buildHtml adds a firm
 * header and splits long lists into page-sized tables through appendTable and buildRow. The label
 * fields and unitDbAdapter are instance state that print sets before buildHtml reads them, so the
 * builders only work after print has started.
 */
package app.prefs;

import app.database.Product;
import app.database.Unit;
import app.database.UnitDbAdapter;
import app.shoppinglist.StringRes;
import app.shoplist.text.BusinessUtils;

import android.app.Activity;
import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.math.BigDecimal;
import java.util.List;

public class PrintManager2 {

    /**
     * Label and header texts are set by loadLabels from string resources and read by buildHtml,
     * appendTable and buildFirmHeader, so loadLabels must run first.
     */
    private String firmName;
    private String firmTaxId;
    private String emptyMessage;
    private String unitsLabel;
    private String quantityLabel;
    private String amountLabel;
    private String priceLabel;
    private String totalLabel;

    /**
     * Holds the WebView created in print until onPageFinished clears it after the print job is
     * started.
     */
    private WebView webView;

    /**
     * Created in print; buildRow reaches it through unitSuffix, so it must exist before the HTML
     * is built.
     */
    private UnitDbAdapter unitDbAdapter;

    /**
     * A null total marks an intermediate page, which uses the div-table class whose CSS forces a
     * page break after it. A non-null total marks the final table, which gets div-table-last and a
     * bold total row.
     */
    private void appendTable(List data, BigDecimal total, String unitsLabel, String priceLabel,
                                String quantityLabel, String amountLabel, StringBuilder html) {

        if (total == null) {
            html.append("\n<div class='div-table'><table>");
        } else {
            html.append("\n<div class='div-table-last'><table>");
        }

        String labelColspan = "";

        // Empty data gets no header row and leaves labelColspan empty, so a total row then has an
        // unspanned label cell.
        if (!data.isEmpty()) {

            labelColspan = "colspan='3'";
            html.append("<tr><th>")
                    .append(priceLabel)
                    .append("</th>");

            html.append("<th>")
                    .append(unitsLabel)
                    .append("</th>");

            html.append("<th>")
                    .append(amountLabel)
                    .append(" ")
                    .append(quantityLabel)
                    .append("</th>");

            html.append("<th>")
                    .append(quantityLabel)
                    .append("</th></tr>");

            // Rows are cast to Product, so every element of data must be one.
            for (Product item : (List<Product>) data) {
                html.append(buildRow(item));
            }
        }

        if (total != null) {

            // The label cell spans the first three columns and the price cell takes the fourth,
            // lining up with the four cells of each row.
            html.append("<tr class='total'><td ")
                    .append(labelColspan) // 3 columns
                    .append(" style='text-align: center;'>")
                    .append(totalLabel)
                    .append("</td>");

            // toPlainString prints without exponent notation, so a total such as 1E+3 appears as
            // 1000.
            html.append("<td class='price'>")
                    .append(total.toPlainString())
                    .append("</td></tr>");
        }

        html.append("</table></div>");
    }

    /**
     * Must run after the WebView has finished loading, because the adapter prints whatever the
     * WebView currently shows; print arranges this through onPageFinished.
     */
    private void printDocument(Activity activity, String jobName, WebView webView) {

        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter =
                webView.createPrintDocumentAdapter(jobName);

        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        // Letter size is only the starting value, since the system print dialog lets the user
        // change it; this is why the job's media size is logged again afterwards.
        builder.setMediaSize(PrintAttributes.MediaSize.NA_LETTER);

        PrintAttributes attributes = builder.build();
        Log.i("PrintDocumentManager", "MediaSize: " + attributes.getMediaSize());

        PrintJob printJob = printManager.print(jobName, printAdapter, attributes);
        PrintJobInfo printJobInfo = printJob.getInfo();
        PrintAttributes printAttrs = printJobInfo.getAttributes();
        android.print.PrintAttributes.MediaSize mediaSize = printAttrs.getMediaSize();
        Log.i("PrintDocumentManager", "MediaSize USED: " + mediaSize);

    }

    /**
     * The image names are relative and resolve against the base URL given in print, so icon.png
     * and qr.png are looked up under the assets images folder.
     */
    private StringBuilder buildFirmHeader() {

        StringBuilder firmDiv = new StringBuilder();
        firmDiv.append("<div class='firm-div'>")
                .append("<img class='firm-logo' src='icon.png'/>")
                .append("<span class='mytext firm-text'>")
                .append(firmName)
                .append("</span>")
                .append("<table style='width: 350px; border: 0px; float: right;'>")
                .append("<tr><td>")
                .append(firmTaxId)
                .append("</td>")
                .append("<td><img class='firm-qr' src='qr.png'/></td></tr></table>")
                .append("</div><div style='clear: both;'>");

        return firmDiv;
    }

    /**
     * Builds the printable HTML page; long lists are split into page-sized tables.
     */
    private StringBuilder buildHtml(String title, List dataList) {

        StringBuilder html = new StringBuilder();

        html.append("<html><head>\n<style>\n" +
                ".title {margin-top: 20px; color: #3EB954; font-size: 36px; fond-style: bold;} \n" +
                "table {" +
                "   width: 90%; \n" +
                "  margin: 0px auto 20px auto; \n" +
                "  background-color: #FFFFFF; \n" +
                "  border-collapse: collapse; \n" +
                "  color: #000000; } \n " +
                "th, td { border: 1px solid #3EB954; font-size:18px; padding: 7px 8px 7px 8px; } \n" +
                " th { background-color: #3EB954; }\n" +
                ".div-table { break-inside: avoid; page-break-inside: avoid; page-break-after: always; }\n" +
                ".div-table-last { break-inside: avoid; page-break-inside: avoid;}\n" +
                ".total td {font-weight: bold; background-color: #a8fbb7; }\n" +
                ".mytext {font-style: italic; font-size: 20px;}" +
                ".units, .priceByUnits, .price { width: 12%; } \n" +
                ".firm-div { margin-left: 20px;}" +
                ".firm-logo {width: 75px; height: auto; border-radius: 25%; float: left;}" +
                ".firm-text {padding-left: 10px; vertical-align: -40px;}" +
                ".firm-qr { width: 75px; height: auto;}" +
                ".text-empty { padding-top: 20px; text-align: center;}" +
                "</style></head>");

        html.append("<body>");

        html.append(buildFirmHeader());
        // The title is HTML-encoded, while the firm header, labels and empty message are inserted
        // as they are.
        html.append("<h1 class='title'>")
                .append(TextUtils.htmlEncode(title))
                .append("</h1>\n");

        // The first page holds 4 rows fewer than the following ones (header and title).
        int sizePage = 22;
        // Pages hold 22 rows, the first only 18, and fullPages counts the full pages. For 50 rows, fullPages
        // = 54 / 22 = 2, giving chunks 0–18, 18–40, and a last table of 40–50 with the total. For
        // 40 rows, the last chunk is 40–40, so the final table holds only the total row.
        int fullPages = (dataList.size() + 4) / sizePage;

        // An empty list shows the empty message and no total.
        if (dataList.size() == 0) {

            html.append("<div class='text-empty'><span>").append(emptyMessage).append("</span></div>");

        } else if (dataList.size() < (sizePage - 4)) {

            // Up to 17 rows fit on the first page beside its header and title, so they go into one
            // final table; 10 rows, for example, give a single div-table-last with the total.
            BigDecimal total = BusinessUtils.calculateTotal(dataList, true);
            appendTable(dataList, total, unitsLabel, priceLabel, quantityLabel, amountLabel, html);

        } else {

            // initOffset marks the first chunk, which is 4 rows shorter; later chunks start 4 rows
            // back so they follow on from it, so with i = 2 the chunk is 40–62.
            boolean initOffset = false;
            List subList;

            for (int i = 0; i < fullPages; i++) {
                if (!initOffset) {
                    subList = dataList.subList(i * sizePage,(i + 1) * sizePage - 4);
                    initOffset = true;
                } else {
                    subList = dataList.subList((i * sizePage) - 4,(i + 1) * sizePage - 4);
                }

                appendTable(subList, null, unitsLabel, priceLabel, quantityLabel, amountLabel, html);
                html.append("<br/>");
            }

            // The total covers the whole list, not only the last chunk it is printed under.
            BigDecimal total = BusinessUtils.calculateTotal(dataList, true);
            // Starts where the last full chunk ended; for 18 rows fullPages is 1, so after the
            // 0–18 chunk this table holds only the total row.
            appendTable(dataList.subList((fullPages * sizePage) - 4,dataList.size()), total,
                    unitsLabel, priceLabel, quantityLabel, amountLabel, html);
        }

        html.append("</body></html>");

        Log.i("PrintDocumentManager", html.toString());

        return html;
    }

    private StringBuilder buildRow(Product item) {

        StringBuilder row = new StringBuilder();

        // A units value of 0 is counted as 1, so the row shows the unit price as its amount.
        float units = item.getUnits();

        if (units == 0.0f)
            units = 1.0f;

        // String.format uses the default locale, so the decimal separator may be a point or a
        // comma. The branch below picks the matching regex to drop trailing zeros: 2.500 becomes
        // 2.5 and 3.000 becomes 3.
        String sUnits = String.format("%.3f", units);

        String unitsText = (sUnits.contains("."))
                ? sUnits.replaceFirst("([\\.]*[0]+)$","")
                : sUnits.replaceFirst("([,]*[0]+)$","");

        // A unit symbol of 0 adds no suffix; any other value is looked up as a unit id.
        if (item.getUnitSymbol() != 0) {
            unitsText = unitsText + unitSuffix(item);
        }

        // Cells are units, name, unit price and unit price times units, in that order.
        return row.append("<tr><td class='units'>")
                .append(unitsText)
                .append("</td><td>")
                .append(TextUtils.htmlEncode(item.getName()))
                .append("</td>")
                .append("<td class='priceByUnits'>")
                .append(BusinessUtils.formatPrice(item.getPrice()))
                .append("</td>")
                .append("<td class='price'>")
                .append(BusinessUtils.formatPrice(item.getPrice() * units))
                .append("</td></tr>\n");
    }

    /**
     * Returns an empty string when no Unit has that id, so the row still prints.
     */
    private String unitSuffix(Product item) {

        Unit unit = unitDbAdapter.getUnitById(item.getUnitSymbol());

        return unit != null ? unit.getAcronym() : "";
    }

    public void print(final Activity activity, String title, final List dataList) {

        loadLabels(activity);

        Log.i("PrintDocumentManager", "Height ======> "
                + android.content.res.Resources.getSystem().getDisplayMetrics().heightPixels);

        // Opened before buildHtml because buildRow needs it for unit suffixes.
        unitDbAdapter = new UnitDbAdapter(activity);

        final WebView webView = new WebView(activity);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load any navigated URL itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                Log.i("PrintDocumentManager", "Page finished loading " + url);

                // Printing starts here because the adapter needs the fully loaded page.
                printDocument(activity, "TuLista_printed", view);

                PrintManager2.this.webView = null;
            }
        });

        StringBuilder html = buildHtml(title, dataList);

        // Logged before loadDataWithBaseURL, so this reports the height of a WebView with no
        // content loaded yet.
        Log.w("PrintDocumentManager", "webView.getContentHeight ===> " + webView.getContentHeight());

        // The base URL makes the relative image names in the HTML resolve to files under
        // assets/images.
        webView.loadDataWithBaseURL("file:///android_asset/images/",
                html.toString(),
                "text/HTML","UTF-8",null);

        // Keeps a reference to the WebView while loading is pending; onPageFinished sets the field
        // back to null.
        this.webView = webView;

        Log.i("PrintDocumentManager", "Done.");
    }

    /**
     * Every label is read from the application's resources, so the texts follow the resource
     * configuration in use.
     */
    private void loadLabels(Activity activity) {

        unitsLabel = activity.getApplicationContext().getResources().getString(StringRes.label_units);
        priceLabel = activity.getApplicationContext().getResources().getString(StringRes.label_price);
        quantityLabel = activity.getApplicationContext().getResources().getString(StringRes.label_quantity);
        amountLabel = activity.getApplicationContext().getResources().getString(StringRes.label_amount);
        totalLabel = activity.getApplicationContext().getResources().getString(StringRes.label_total);
        emptyMessage = activity.getApplicationContext().getResources().getString(StringRes.empty_list_message);

        firmName = activity.getApplicationContext().getResources().getString(StringRes.firm_name);
        firmTaxId = activity.getApplicationContext().getResources().getString(StringRes.firm_tax_id);
    }
}
