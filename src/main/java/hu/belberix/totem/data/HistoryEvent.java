/*
 * One timeline entry from a snapshot, shown as its displayTitle in lists and combo boxes.
 */
package hu.belberix.totem.data;

public final class HistoryEvent
{
    public int id;
    public String year_text;
    public Integer year_int;
    public String title;
    public String description;
    public String source_url;

    public String displayTitle()
    {
        // Example: year "1848" and title "Revolution" give "1848 - Revolution". Null parts show as
        // empty, so " - " always appears.
        return nullToEmpty(year_text) + " - " + nullToEmpty(title);
    }

    @Override
    public String toString()
    {
        return displayTitle();
    }

    private String nullToEmpty(String value)
    {
        return value == null ? "" : value;
    }
}
