/*
 * Holds one row of the article_views table: ArticleViewsTable.cursorToRecord fills these fields
 * from a query result, and canStartView and getValidEndRecord read the article and service ids
 * back.
 */
package eu.obrarix.data;

public class ArticleView {

    private  String pageViewKey;
    private String articleId;
    private String serviceId;
    /**
     * Milliseconds from System.currentTimeMillis, set when ArticleViewsTable.createRecord inserts
     * the row.
     */
    private Long created;

    /**
     * Autoincrement row id, which article_view_times rows reference through article_view_id.
     */
    private Long id;

    public String getPageViewKey() {
        return pageViewKey;
    }

    public void setPageViewKey(String pageViewKey) {
        this.pageViewKey = pageViewKey;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
