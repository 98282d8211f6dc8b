/*
 * Holds one issue's code, magazine, start and end dates and cover image, all as strings, on top of
 * the id and name from ItemBase. Each public constant is a string key named after one of these
 * fields.
 */
package eu.obrarix.data;

public class Issue extends ItemBase {

    public final static String CODE = "code";
    public final static String MAGAZINE = "magazine";
    public final static String START_DATE = "start_date";
    public final static String END_DATE = "end_date";
    public final static String COVER_IMAGE = "cover_image";

    private String code;
    private String magazine;
    /**
     * Start and end dates stay plain strings in whatever format they were set, with no parsing or
     * ordering check.
     */
    private String startDate;
    private String endDate;
    private String coverImage;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMagazine() {
        return magazine;
    }

    public void setMagazine(String magazine) {
        this.magazine = magazine;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }
}
