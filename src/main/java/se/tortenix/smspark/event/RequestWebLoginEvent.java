/*
 * Wraps a WebTarget and passes its page string through getPage. MY_PAGES maps to null and the
 * other four map to lowercase words, so callers must handle null.
 */
package se.tortenix.smspark.event;

public class RequestWebLoginEvent {

    public enum WebTarget{
        PAYMENT("payment"),
        MY_PAGES(null),
        SETTINGS("settings"),
        RECEIPTS("receipts"),
        INVOICES("invoices");

        private final String mPage;

        WebTarget(String page) {
            this.mPage = page;
        }

        public String getPage(){
            return mPage;
        }
    }

    private WebTarget target;

    public RequestWebLoginEvent(WebTarget target) {
        this.target = target;
    }

    public String getPage() {
        return target.getPage();
    }
}
