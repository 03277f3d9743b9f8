/*
 * A person from a snapshot. toString shows the name and the joined years, with null name or years
 * handled.
 */
package hu.belberix.totem.data;

import java.util.ArrayList;
import java.util.List;

public final class HistoryPerson
{
    public int id;
    public String name;
    public String summary;
    public List<String> years = new ArrayList<>();
    public String source_url;

    public String yearsDisplay()
    {
        // Example: ["1802","1894"] shows "1802, 1894". A null or empty list shows a fixed
        // placeholder text.
        return years == null || years.isEmpty() ? "nincs évszám" : String.join(", ", years);
    }

    @Override
    public String toString()
    {
        return (name == null ? "" : name) + "  |  " + yearsDisplay();
    }
}
