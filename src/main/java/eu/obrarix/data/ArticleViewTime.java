package eu.obrarix.data;

/**
 * Plain holder for one row of the article_view_times table, filled by
 * ArticleViewTimesTable.cursorToRecord; start and end are decrypted epoch milliseconds.
 */
public class ArticleViewTime {

    private Long id;
    private Long articleViewId;
    /**
     * Both dates are boxed and may be null. Nothing here checks that the end comes after the
     * start.
     */
    private Long startDate;
    private Long endDate;
    /**
     * 1 once the interval was sent with the analytics, 0 before.
     */
    private Long sent;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getArticleViewId() {
        return articleViewId;
    }

    public void setArticleViewId(Long articleViewId) {
        this.articleViewId = articleViewId;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public Long getSent() {
        return sent;
    }

    /**
     * This is the setter for sent. No setSent exists, so callers must use this name.
     */
    public void setSend(Long sent) {
        this.sent = sent;
    }
}
