/*
 * A snapshot payload: a generation stamp plus event and person lists, which start empty rather
 * than null.
 */
package hu.belberix.totem.data;

import java.util.ArrayList;
import java.util.List;

public final class HistorySnapshot
{
    public String generated_at;
    public List<HistoryEvent> events = new ArrayList<>();
    public List<HistoryPerson> people = new ArrayList<>();
}
