/*
 * A plain holder filled by AdminApiClient.overview(). Its defaults make missing server fields read
 * as empty or zero.
 */
package hu.belberix.totem.data;

import java.util.ArrayList;
import java.util.List;

public final class AdminOverview
{
    public List<AdminProposal> pending = new ArrayList<>();
    public String announcement = "";
    public String clientVersion = "";
    public boolean scrapeRunning;
    public int scrapePercent;
    public String scrapeMessage = "";
}
