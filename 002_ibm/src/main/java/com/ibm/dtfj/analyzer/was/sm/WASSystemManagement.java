/*
 * Scans a Java dump for the system-management objects of a WAS process and turns them into a
 * report: first a summary per cell, node and server, then full details. produceReport first runs
 * scanAllDataStructures. There each printAll...Details helper takes the instances that
 * getObjectInstancesWithSubClasses returns for one class name and prints selected fields into the
 * details report. It also files each object into the allSummaries tree of CellSummaryInfo,
 * NodeSummaryInfo and ServerSummaryInfo records, which are created on first lookup by name. Helper
 * order matters: AdminServiceImpl and RoutingTable objects mark the local server, and the
 * AdminImpl, AdminOperationsMBean and PidWaiter helpers fetch it with findThisServer. Conflicting
 * data, such as a second object of one kind for a record or a differing state, pid or role, raises
 * an AnalyzerException. The helper catches it and logs it inside that object's print group, and
 * values already stored stay in place.
 */
package com.ibm.dtfj.analyzer.was.sm;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.AllJavaThreads;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.j2se.wrappers.ArrayListWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.DateWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.HashMapWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.HashSetWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.HashtableWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.LinkedListWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.LongTimestampWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.PropertiesWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.SynchronizedMapWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.SynchronizedSetWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.VectorWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.LongTextFormatter;
import com.ibm.dtfj.analyzer.was.WASHeader;
import com.ibm.dtfj.analyzer.was.WASThreadIDs;
import com.ibm.dtfj.analyzer.was.WASVersion;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;
import com.ibm.dtfj.analyzer.was.sm.wrappers.ConfigEpochWrapper;
import com.ibm.dtfj.analyzer.was.sm.wrappers.DeploymentManagerNodeAgentInfoWrapper;
import com.ibm.dtfj.analyzer.was.sm.wrappers.EndpointAddressWrapper;
import com.ibm.dtfj.analyzer.was.sm.wrappers.FileRepositoryWrapper;
import com.ibm.dtfj.analyzer.was.sm.wrappers.PeerAdvWrapper;
import com.ibm.dtfj.analyzer.was.sm.wrappers.RoutingTableAccessorWrapper;
import com.ibm.dtfj.analyzer.was.sm.wrappers.SessionWrapper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaThread;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  Analyze system management structures.
 */

public class WASSystemManagement extends WASAnalyzerBase 
{
  /**
   * When true, produceReport and the helpers add extra literal lines and question-marked labels.
   * In every branch the same objects are printed and the same summary fields are filled, so the
   * flag changes only the text of the report.
   */
  public boolean debug = false;

  /**
   * The version of this analyzer tool plugin.
   *
   * @return The version string.
   */

  public String getVersion()
  {
    // Fixed string; getLongDescription embeds it after "Version: " in its second paragraph.
    return "1.2.0.20120324";
  }

  /**
   * Returns the short description of this plugin.
   *
   * @return The translated short description.
   */

  public String getShortDescription()
  {
    // Looks up the text stored under this key through getString, which reads from the bundle named
    // by getResourceBundleName.
    return getString("WASSystemManagement.ShortDescription");
  }

  /**
   * Dynamically builds the description of this plugin.
   *
   * @return The formatted description.
   */

  public String getLongDescription()
  {
    // Paragraphs are added in a fixed order: short description, version line, an empty separator
    // paragraph, then the paragraph for the long-description key. toString renders them as one
    // text.
    LongTextFormatter txt=new LongTextFormatter(this);
    txt.addTranslatedParagraph(getShortDescription(),0);
    txt.addTranslatedParagraph("Version: "+getVersion(),0);
    txt.addParagraph("",0);
    txt.addParagraph("WASSystemManagement.LongDescription",0);
    return txt.toString();
  }

  /**
   *  Retrieves the class name of the base resource bundle for this class.
   *
   *  The base resource bundle contains string translations (if any) for
   *  elements in the long and short descriptions, options, etc.
   *
   *  @return The resource bundle name.
   */
  
  public String getResourceBundleName()
  {
    // Uses the fully qualified class name, so the translations are read from a bundle named after
    // this class.
    return WASSystemManagement.class.getName();
  }

  /**
   * Informs the Analyzer that this is a product analyzer.
   *
   * @return boolean indicating if this is a primary plugin or not
   */

  public boolean isPrimaryAnalyzer()
  {
    return true;
  }

  //
  //  Other fields.
  //

  //  Print mode flags passed to every object print group.
  private int printMode=19;

  //
  //  Primary main line.
  //  Side effect: the summary data structures are filled in.
  //

  public IAnalysisReport produceReport()
  {
    // topReport is the report returned. The three secondary reports are filled on their own and
    // spliced in later with printReport, so the details can be gathered first and still appear
    // last.
    IAnalysisReport topReport=allocateReport(null);

    IAnalysisReport thisServerSummaryReport=allocateSecondaryReport("thisServerSummary",null);
    IAnalysisReport allServersSummaryReport=allocateSecondaryReport("allServersSummary",null);
    // The details report is handed to the scan below; the two summary reports stay empty until the
    // summary sections print into them.
    IAnalysisReport detailsReport=allocateSecondaryReport("details",null);

    printReportInfoHeader(topReport);

    //  Extract WAS version.
    //  Note: an unrecognized version only produces a warning; the analysis goes on.

    printEmbeddedReport(
      topReport,
      "WAS header information",
      WASHeader.class.getName(),
      getContext().getCurrentJavaRuntime(),
      "TAG_MAJORHEADING"
    );
    // The version object is fetched for the current Java runtime and checked against 7.0, 8.0 and
    // 8.5. The check writes into topReport, and nothing below uses a result from it.
    WASVersion wasVersion=WASVersion.getInstance(getContext(),getContext().getCurrentJavaRuntime());
    wasVersion.checkCompatibleVersion(topReport,"WASSystemManagement",new String[]{"7.0","8.0","8.5"},false);

    // This scan is the only place where the summary tree and the details report are filled, so it
    // has to run before any printSummary call below. It also decides which record findThisServer
    // returns.
    scanAllDataStructures(detailsReport,allSummaries);

    //  Generate summary reports.

    topReport.startSection("Summary of information for the local server","TAG_MAJORHEADING");

    // findThisServer throws when no helper marked a local server. The catch logs that inside this
    // section, so the section is still closed and the all-servers summary still prints.
    try
    {
      ServerSummaryInfo thisServer=allSummaries.findThisServer();
      // roleDescription can still be null here. ServerSummaryInfo.printSummary, called two lines
      // below, is what replaces a null role with its default text.
      topReport.printField("This server is of type",thisServer.roleDescription);
      topReport.printLiteral("");
      thisServer.printSummary(thisServerSummaryReport);
      // The local server is printed into its own secondary report and spliced in. It appears again
      // under its node in the all-servers summary.
      topReport.printReport(thisServerSummaryReport);
    }
    catch(Exception e)
    {
      logExceptionMessage("WASSystemManagement.Cannot_determine_server_type",e,topReport);
    }

    topReport.endSection();

    topReport.startSection("Summary of information for all known servers","TAG_MAJORHEADING");
    // AllSummaries.printSummary catches its own exceptions, so an exception there does not keep
    // this section from being closed.
    allSummaries.printSummary(allServersSummaryReport);
    topReport.printReport(allServersSummaryReport);
    topReport.endSection();

    // Debug-only literal lines; nothing is computed here.
    if (debug)
    {
      topReport.printLiteral("");
      topReport.printLiteral("TODO: provide more summary information");
      topReport.printLiteral("... example: threadPools admin endpoints");
      topReport.printLiteral("... example: show synchronization state");
      topReport.printLiteral("... example: admin operations in progress");
      topReport.printLiteral("... automatic checks for common problems");
      topReport.printLiteral("...");
    }

    // The details report, already filled by scanAllDataStructures, is appended after both summary
    // sections.
    topReport.printReport(detailsReport);

    return topReport;
  }

  //
  //  Global summary data structures for WAS component objects.
  //

  private abstract class SummaryInfo
  {
  /**
   * Each record prints itself into the given report. CellSummaryInfo and NodeSummaryInfo call
   * printSummary on their children, so printing the cells walks the whole tree.
   */
  abstract void printSummary(IAnalysisReport out);
  }

  /**
   * Summary record for one node of a cell. It is created only through
   * CellSummaryInfo.findNodeSummary, which sets its name and cellSummary. It gathers the
   * node-level heap objects and owns the server records of the node.
   */
  private class NodeSummaryInfo extends SummaryInfo
  {
  String nodeName;
  /**
   * Back link set by CellSummaryInfo.findNodeSummary; printSummary reads the cell name through it
   * for the section title.
   */
  CellSummaryInfo cellSummary; // back link

  /**
   * The NodeAgent MBean object of this node, set by printAllCellNodeMBeanDetails. A second one for
   * the same node throws there and leaves the first linked.
   */
  ObjectWrapper nodeAgentMBean = null;
  /**
   * Set to true when the deployment manager's currentNodeAgents set lists this node name; no code
   * sets it back to false.
   */
  boolean currentInDeploymentManagerMBean = false;
  /**
   * Set to true when a stoppingNodeAgents entry of the deployment manager names this node.
   */
  boolean stoppingInDeploymentManagerMBean = false;
  /**
   * Server record of the deployment manager process, found by parsing the DeploymentManager MBean
   * name. It is printed before all other servers of the node.
   */
  ServerSummaryInfo deploymentManagerSummary = null;
  /**
   * Server record of the node agent, set either from the deployment manager's stoppingNodeAgents
   * list or from a NodeAgent MBean. Whichever source comes second finds it set and throws.
   */
  ServerSummaryInfo nodeAgentSummary = null;
  /**
   * The DiscoveryService, RoutingTable and node agent status report of this node, each linked once
   * by its own helper.
   */
  ObjectWrapper discoveryService = null;
  ObjectWrapper routingTable = null;
  ObjectWrapper statusReport = null;
  /**
   * State text taken from a deployment manager status cache's nodeagent_state map or a deployment
   * manager status report's node_states map. A later source with a different value throws, and the
   * first value stays.
   */
  String state = null;
  /**
   * NodeSync object of this node, linked by printAllSyncDetails.
   */
  ObjectWrapper nodeSync = null;

  /**
   * Raw TreeMap from server-name String to ServerSummaryInfo. Its natural String order is the
   * order in which printSummary lists the remaining servers.
   */
  TreeMap serverSummaries = new TreeMap(); // keyed by server name

  /**
   * Get-or-create by name. The first lookup of, say, "server1" creates a record with processName
   * "server1" and this node as back link. Every later lookup of "server1" on this node returns
   * that same record, so the different helpers fill fields of one shared object.
   */
  ServerSummaryInfo findServerSummary(String serverName)
  {
    ServerSummaryInfo entry = (ServerSummaryInfo) serverSummaries.get(serverName);
    if (entry == null)
    {
      entry = new ServerSummaryInfo();
      entry.processName = serverName;
      entry.nodeSummary = this;
      serverSummaries.put(serverName,entry);
    }

    return entry;
  }

  void printSummary(IAnalysisReport out)
  {
    // The depth returned here is handed back to endSection(depth) at the end, which closes this
    // node's section after the nested sections opened below.
    int depth = out.startSection("Node: cell="+cellSummary.cellName+",node="+nodeName);

    out.printField("Node name",nodeName);

    // A node that got no state from any status cache or report prints "(unknown)".
    if (state != null) {
      out.printField("state",state);
    } else {
      out.printField("state","(unknown)");
    }

    // The timestamp field is printed through DateWrapper rather than as its raw stored value.
    if (statusReport != null) {
      //  Note: there are other fields here too. See if we should be smarter.
      statusReport.printValueAtPath(out,"Status report timestamp","timestamp",DateWrapper.class.getName());
    }

    // These flags are read from the NodeAgent MBean object each time the summary prints; the
    // details section prints the same fields for that object.
    if (nodeAgentMBean != null) {
      //  Note: there are other fields here too. See if we should be smarter.
      nodeAgentMBean.printValueAtPath(out,"isSyncInProgress","isSyncInProgress");
      nodeAgentMBean.printValueAtPath(out,"isRestartingAllServers","isRestartingAllServers");
      nodeAgentMBean.printValueAtPath(out,"isRipple","isRipple");
      nodeAgentMBean.printValueAtPath(out,"isBeingCalledByRestartMethod","isBeingCalledByRestartMethod");
      nodeAgentMBean.printValueAtPath(out,"isBeingCalledByStopNodeMethod","isBeingCalledByStopNodeMethod");
    }

    // Both DeploymentManager marks print a line only when true, so a node the deployment manager
    // never listed shows neither.
    if (currentInDeploymentManagerMBean) {
      out.printField("Node is marked \"current\" in the DeploymentManager MBean",Boolean.toString(currentInDeploymentManagerMBean));
    }

    if (stoppingInDeploymentManagerMBean) {
      out.printField("Node agent is marked \"stopping\" in the DeploymentManager MBean",Boolean.toString(stoppingInDeploymentManagerMBean));
    }

    // adminType is printed as stored, while serviceAddress goes through EndpointAddressWrapper.
    if (discoveryService != null) {
      discoveryService.printValueAtPath(out,"Discovery admin type","adminType");
      discoveryService.printValueAtPath(out,"Discovery service address","serviceAddress",EndpointAddressWrapper.class.getName());
    }

    // Only the size of the agentPingThreads map is shown here; its entries are listed in the
    // RoutingTable details.
    if (routingTable != null) {
      routingTable.printCollectionSizeAtPath(out,"agentPingThreads","agentPingThreads",HashMapWrapper.class.getName());
    }

    if (nodeSync != null) {
      //  There are a lot more fields here. See if we should be more detailed.
      nodeSync.printValueAtPath(out,"Synchronization connected","connected");
      nodeSync.printValueAtPath(out,"Synchronization autoSyncEnabled","autoSyncEnabled/");
      // Paths with slashes step through nested fields. For example,
      // nodeSyncTask/currentResult/initTime reads initTime of currentResult of nodeSyncTask, and
      // that value is printed through LongTimestampWrapper.
      nodeSync.printValueAtPath(out,"Synchronization consecutive failures","nodeSyncTask/consecutiveFailures/");
      nodeSync.printValueAtPath(out,"Current synchronization nodeGlobalEpoch","nodeSyncTask/nodeGlobalEpoch",ConfigEpochWrapper.class.getName());
      nodeSync.printValueAtPath(out,"Current synchronization result","nodeSyncTask/currentResult/result/");
      nodeSync.printValueAtPath(out,"Current synchronization start time","nodeSyncTask/currentResult/initTime",LongTimestampWrapper.class.getName());
      nodeSync.printValueAtPath(out,"Current synchronization end time","nodeSyncTask/currentResult/completeTime",LongTimestampWrapper.class.getName());
      nodeSync.printValueAtPath(out,"Repository directory","nodeSyncTask/repository/repositoryDir");
      nodeSync.printValueAtPath(out,"Repository locked","nodeSyncTask/repository/repositoryLock/repositoryLocked");
      nodeSync.printValueAtPath(out,"Repository epoch","nodeSyncTask/repository/repositoryEpoch",ConfigEpochWrapper.class.getName());
    }

    // After the selected fields above, this nested section prints each stored object under a type
    // label, passing a null path.
    out.startSection("Key data structures associated with this node");

    if (nodeAgentMBean != null) {
      nodeAgentMBean.printValueAtPath(out,"NodeAgent MBean",null);
    }
    if (discoveryService != null) {
      discoveryService.printValueAtPath(out,"DiscoveryService",null);
    }
    if (routingTable != null) {
      routingTable.printValueAtPath(out,"RoutingTable",null);
    }
    if (statusReport != null) {
      statusReport.printValueAtPath(out,"StatusReport",null);
    }
    if (nodeSync != null) {
      nodeSync.printValueAtPath(out,"NodeSync",null);
    }

    out.endSection();

    // The servers section order is set by the code below: the two role records first, then the
    // TreeMap order.
    out.startSection("Servers");

    //  Print the deployment manager and node agent first, then all other servers.

    if (deploymentManagerSummary != null) {
      deploymentManagerSummary.printSummary(out);
    }

    if (nodeAgentSummary != null) {
      nodeAgentSummary.printSummary(out);
    }

    // Prints the remaining servers in name order. The two records already printed are skipped with
    // equals, which ServerSummaryInfo does not override, so it compares identity. A null role
    // field skips nothing, because equals(null) is false.
    Iterator it = serverSummaries.values().iterator();
    while (it.hasNext()) {
      ServerSummaryInfo entry = (ServerSummaryInfo) it.next();
      if (!entry.equals(deploymentManagerSummary) && !entry.equals(nodeAgentSummary)) {
        entry.printSummary(out);
      }
    }

    out.endSection();

    out.endSection(depth);
  }
  }

  /**
   * Summary record for one server process, created only by NodeSummaryInfo.findServerSummary. Many
   * helpers fill its fields, each owning one or two of them, and they meet here through the shared
   * name lookup.
   */
  private class ServerSummaryInfo extends SummaryInfo
  {
  String processName; // key, part of index (in node)
  NodeSummaryInfo nodeSummary; // back link
  /**
   * Set only by AllSummaries.setThisServer; printSummary then adds the local-server banner line.
   */
  boolean isThisServer = false;

  /**
   * Role text from ServerInfo.role, or "DeploymentManager" or "NodeAgent" from the MBean scan.
   * Those setters throw on a differing earlier value, except the stoppingNodeAgents loop, which
   * writes "NodeAgent" without checking.
   */
  String roleDescription = null;

  ObjectWrapper adminImpl = null;
  ObjectWrapper adminOperationsMBean = null;
  ObjectWrapper adminServiceImpl = null;
  boolean launchedByNodeAgent = false;
  boolean adoptedByNodeAgent = false;
  /**
   * Pid as a String, from a NodeAgent child map, a ServerInfo or a PidWaiter. Once it is set, a
   * different value from a later source throws, and a null value counts as different.
   */
  String serverPid = null;

  /**
   * pidWaiter is found by process name in the local server's node. The routing table accessor and
   * ping thread are linked through the ServerInfo they refer to.
   */
  ObjectWrapper pidWaiter = null;
  ObjectWrapper routingTableAccessor = null; // in node agent
  ObjectWrapper routingTablePingThread = null; // in node agent
  String routingTablePingThreadName = null;
  /**
   * -1 marks an unknown WAS thread ID; printSummary then shows "(unknown)" instead of a hex value.
   */
  long routingTablePingThreadWASThreadID = -1;

  /**
   * ServerInfo from the discovery subsystem; printSummary reads version, hostName and the services
   * collection from it.
   */
  ObjectWrapper serverInfo = null;

  /**
   * Status cache and status report owned by this server, each linked once. state is filled from
   * server maps in deployment manager and node agent caches and in node agent reports.
   */
  ObjectWrapper statusCache = null;
  ObjectWrapper statusReport = null;
  String state = null;

  void printSummary(IAnalysisReport out)
  {
    // The default is written back into the field, so after the first print the record keeps this
    // text.
    if (roleDescription == null) {
      roleDescription = "Server (no specific role found)";
    }

    // The title joins the role with the cell, node and process names read through both back links,
    // e.g. "NodeAgent: cell=C1,node=N1,process=nodeagent".
    int depth = out.startSection(
      roleDescription+": cell="+nodeSummary.cellSummary.cellName+
      ",node="+nodeSummary.nodeName+",process="+processName
    );

    if (isThisServer) {
      out.printLiteral("*** This entry corresponds to the local server which generated this dump ***");
    }

    out.printField("Process name",processName);
    out.printField("Role",roleDescription);

    if (adminServiceImpl != null) {
      // profileKey of the linked AdminServiceImpl; a null profileKey on that object is what marked
      // a record as the local server.
      adminServiceImpl.printValueAtPath(out,"profileKey","profileKey");
    }

    if (state != null) {
      out.printField("state",state);
    } else {
      out.printField("state","(unknown)");
    }

    // The report timestamp is printed through DateWrapper, as in the node and cell summaries.
    if (statusReport != null) {
      statusReport.printValueAtPath(out,"Status report timestamp","timestamp",DateWrapper.class.getName());
    }

    if (adminImpl != null) {
      adminImpl.printValueAtPath(out,"serverStarted","serverStarted");
      adminImpl.printValueAtPath(out,"_serverLogRoot","_serverLogRoot");
    }

    if (adminOperationsMBean != null) {
      adminOperationsMBean.printValueAtPath(out,"nodeFederationOrRemovalInProgress","nodeFederationOrRemovalInProgress");
    }

    //  Note: this is only set from a node agent. On all other servers it'll be false by default.
    if (launchedByNodeAgent) {
      out.printField("This server was launched by the node agent",Boolean.toString(launchedByNodeAgent));
    }

    //  Note: this is only set from a node agent. On all other servers it'll be false by default.
    if (adoptedByNodeAgent) {
      out.printField("This server was adopted by the node agent",Boolean.toString(adoptedByNodeAgent));
    }

    //  Note: pid is only set as a side-effect if we have any other data structures too.
    if (serverPid != null) {
      out.printField("Server pid",serverPid);
    }

    //  Note: there are other fields here too. See if we should be smarter.
    if (serverInfo != null) {
      serverInfo.printValueAtPath(out,"version","version");
      serverInfo.printValueAtPath(out,"hostName","hostName");

      out.startSection("Services");

      try
      {
        // services is read as a Collection through VectorWrapper, and each element is printed with
        // an empty label. A DTFJException is logged, and the Services section is still closed.
        Collection services=(Collection)serverInfo.getValueAtPath("services",VectorWrapper.class.getName());

        Iterator it=services.iterator();
        while (it.hasNext())
        {
          ObjectWrapper svc=(ObjectWrapper)it.next();
          svc.printValueAtPath(out,"",null);
        }
      }
      catch(DTFJException e)
      {
        logExceptionMessage("services",e,out);
      }

      out.endSection();
    }

    // PidWaiter fields come from the waiter linked to this record by process name within the local
    // server's node.
    if (pidWaiter != null) {
      pidWaiter.printValueAtPath(out,"pingInterval (from node agent)","pingInterval");
      pidWaiter.printValueAtPath(out,"processStopping","processStopping");
      pidWaiter.printValueAtPath(out,"processIsTerminated","processIsTerminated");
      //  Note: there are other fields here too. See if we should be smarter.
    }

    //  This is in node agent.
    if (routingTableAccessor != null) {
      //  Note: there are other fields here too. See if we should be smarter.
      routingTableAccessor.printValueAtPath(out,"session (from node agent)","session",SessionWrapper.class.getName());
      routingTableAccessor.printValueAtPath(out,"serverHostName (from node agent)","serverHostName");
    }

    //  This is in node agent.
    if (routingTablePingThread != null) {
      // A stored ping thread with a null name means that no live Java thread, or no readable name,
      // was found for it. The WAS thread ID is printed only when a name was found.
      if (routingTablePingThreadName != null) {
        out.printField("Ping thread (from node agent)",routingTablePingThreadName);
        if (routingTablePingThreadWASThreadID != -1) {
          out.printFieldHex("Ping thread WAS thread ID",routingTablePingThreadWASThreadID);
        } else {
          out.printField("Ping thread WAS thread ID","(unknown)");
        }
      } else {
        out.printField("Ping thread (from node agent)","(no ping thread found)");
      }
    }

    // As in NodeSummaryInfo, the whole stored objects follow the selected fields.
    out.startSection("Key data structures associated with this server");

    if (adminServiceImpl != null) {
      adminServiceImpl.printValueAtPath(out,"AdminServiceImpl",null);
    }
    if (adminImpl != null) {
      adminImpl.printValueAtPath(out,"AdminImpl",null);
    }
    if (adminOperationsMBean != null) {
      adminOperationsMBean.printValueAtPath(out,"AdminOperationsMBean",null);
    }
    if (serverInfo != null) {
      serverInfo.printValueAtPath(out,"ServerInfo",null);
    }
    if (pidWaiter != null) {
      pidWaiter.printValueAtPath(out,"PidWaiter (from node agent)",null);
    }
    if (routingTableAccessor != null) {
      //  This is in node agent.
      routingTableAccessor.printValueAtPath(out,"RoutingTableAccessor",null);
    }
    if (routingTablePingThread != null) {
      //  This is in node agent.
      routingTablePingThread.printValueAtPath(out,"RoutingTablePingThread",null);
    }
    if (statusCache != null) {
      statusCache.printValueAtPath(out,"StatusCache",null);
    }
    if (statusReport != null) {
      statusReport.printValueAtPath(out,"StatusReport",null);
    }

    out.endSection();

    out.endSection(depth);
  }
  }

  /**
   * Cluster record holding a name and its cell. It is listed in the Clusters section of its cell
   * and prints no fields of its own.
   */
  private class ClusterSummaryInfo extends SummaryInfo
  {
  String clusterName;
  CellSummaryInfo cellSummary; // back link
  void printSummary(IAnalysisReport out) {
    //TODO: print cluster summary
  }
  }

  /**
   * Application record holding a name and its cell, listed in the Applications section of its
   * cell.
   */
  private class ApplicationSummaryInfo extends SummaryInfo
  {
  String applicationName;
  CellSummaryInfo cellSummary; // back link
  void printSummary(IAnalysisReport out) {
    //TODO: print application summary
  }
  }

  /**
   * Top of the summary tree for one cell name. It holds the cell-wide objects and, in TreeMaps
   * keyed by name, its nodes, applications and clusters.
   */
  private class CellSummaryInfo extends SummaryInfo
  {
  String cellName; // key, part of index (in collection)

  /**
   * DeploymentManager MBean of the cell, linked once; printSummary also reads multiSync/isRunning
   * through it.
   */
  ObjectWrapper deploymentManagerMBean = null;
  /**
   * Deployment manager status report for this cell; cellSync holds the CellSync object. Each is
   * linked once by its helper.
   */
  ObjectWrapper statusReport = null;
  String state = null;
  ObjectWrapper cellSync = null;

  TreeMap nodeSummaries = new TreeMap(); // keyed by node name
  TreeMap applicationSummaries = new TreeMap();
  TreeMap clusterSummaries = new TreeMap();

  /**
   * Get-or-create by node name, like NodeSummaryInfo.findServerSummary: a new record gets its name
   * and this cell as back link before it is stored.
   */
  NodeSummaryInfo findNodeSummary(String nodeName)
  {
    NodeSummaryInfo entry = (NodeSummaryInfo) nodeSummaries.get(nodeName);
    if (entry == null)
    {
      entry = new NodeSummaryInfo();
      entry.nodeName = nodeName;
      entry.cellSummary = this;
      nodeSummaries.put(nodeName,entry);
    }

    return entry;
  }

  /**
   * Prints the cell fields, then the key objects, then every node in name order, then the
   * application and cluster records. Each node prints its own servers, so this walks the cell's
   * whole subtree.
   */
  void printSummary(IAnalysisReport out)
  {
    int depth = out.startSection("Cell: cell="+cellName);

    out.printField("Cell name",cellName);

    if (state != null) {
      out.printField("state",state);
    } else {
      out.printField("state","(unknown)");
    }

    if (statusReport != null) {
      //  Note: there are other fields here too. See if we should be smarter.
      statusReport.printValueAtPath(out,"Status report timestamp","timestamp",DateWrapper.class.getName());
    }

    if (cellSync != null) {
      //  There are additional fields here. See if we should be smarter.
      cellSync.printValueAtPath(out,"Repository directory","repository/repositoryDir");
      cellSync.printValueAtPath(out,"Repository locked","repository/repositoryLock/repositoryLocked");
      cellSync.printValueAtPath(out,"Repository epoch","repository/repositoryEpoch",ConfigEpochWrapper.class.getName());
    }

    out.startSection("Key data structures associated with this cell");

    if (deploymentManagerMBean != null) {
      deploymentManagerMBean.printValueAtPath(out,"DeploymentManager MBean",null);
    }
    // The running flag is read from the DeploymentManager object's multiSync field, not from a
    // MultiSyncManager instance found on its own.
    if (deploymentManagerMBean != null) {
      deploymentManagerMBean.printValueAtPath(out,"MultiSyncManager is running","multiSync/isRunning");
    }
    if (statusReport != null) {
      statusReport.printValueAtPath(out,"StatusReport",null);
    }
    if (cellSync != null) {
      cellSync.printValueAtPath(out,"CellSync",null);
    }

    out.endSection();

    //  Print all node sections, sorted by node name.

    out.startSection("Nodes");

    // TreeMap values iterate in ascending node-name order.
    Iterator it = nodeSummaries.values().iterator();
    while (it.hasNext()) {
      NodeSummaryInfo entry = (NodeSummaryInfo) it.next();
      entry.printSummary(out);
    }

    out.endSection();

    out.startSection("Applications");
    if (debug) {
      out.printLiteral("(??? do we need a summary of applications (deployments and states) / per-server or cell-wide");
    }
    Iterator it1 = applicationSummaries.values().iterator();
    while (it1.hasNext()) {
      ApplicationSummaryInfo entry = (ApplicationSummaryInfo) it1.next();
      entry.printSummary(out);
    }
    out.endSection();

    out.startSection("Clusters");
    if (debug) {
      out.printLiteral("(??? do we need a summary of clusters (states)");
    }
    Iterator it2 = clusterSummaries.values().iterator();
    while (it2.hasNext()) {
      ClusterSummaryInfo entry = (ClusterSummaryInfo) it2.next();
      entry.printSummary(out);
    }
    out.endSection();

    out.endSection(depth);
  }
  }

  //
  //  Aggregated data structures for all WAS component objects.
  //

  private class AllSummaries
  {
  //  This points to the WAS process we're running in - null until we find it.
  private ServerSummaryInfo thisServer = null; // TODO: this may need to be a collection
  //  This is the key collection for all WAS info.
  private TreeMap cellSummaries = new TreeMap(); // keyed by cell name

  // TODO: these may need to operate via subpatterns instead,
  // and the node and server names may get confused.
  private final Pattern cellPattern = Pattern.compile(".*cell=([^\\,]+)");
  /**
   * Each pattern is used with lookingAt, so it must match from the start of the string. The greedy
   * .* runs to the last occurrence of the key, and the group takes everything up to the next comma
   * or the end. For "d:cell=C1,node=N1,process=S1,type=Server" the three groups are C1, N1 and S1.
   */
  private final Pattern nodePattern = Pattern.compile(".*node=([^\\,]+)");
  private final Pattern processPattern = Pattern.compile(".*process=([^\\,]+)");

  //  Mark the given entry as the local server; fails if a different entry was already marked.
  void setThisServer(ServerSummaryInfo entry) throws DTFJException {
    // Marking the same record again is accepted, while a different record throws with both records
    // in the message. Records are compared by identity, but findServerSummary returns one record
    // per cell, node and process name, so two sources naming the same server agree.
    if (thisServer != null && !thisServer.equals(entry)) {
      throw new AnalyzerException("WASSystemManagement.Duplicate_summary_entry_for_the_local_server__{0}_/_{1}",new Object[]{thisServer,entry});
    }
    thisServer = entry;
    thisServer.isThisServer = true;
  }

  /**
   * Throws instead of returning null, so each caller either gets the marked record or ends in its
   * catch block.
   */
  ServerSummaryInfo findThisServer() throws DTFJException {
    if (thisServer == null) {
      throw new AnalyzerException("WASSystemManagement.Summary_entry_for_local_server_has_not_been_initialized");
    }

    return thisServer;
  }

  CellSummaryInfo findCellSummary(ObjectWrapper cellNameObj) throws DTFJException
  {
    // A null wrapper throws NullPointerException here. Every helper reaches this inside a catch of
    // Exception, which logs it into the object's print group.
    String cellName = cellNameObj.getStringValue();

    // Cells are keyed by the plain String, so two wrappers with equal text share one record.
    CellSummaryInfo entry = (CellSummaryInfo) cellSummaries.get(cellName);
    if (entry == null)
    {
      entry = new CellSummaryInfo();
      entry.cellName = cellName;
      cellSummaries.put(cellName,entry);
    }

    return entry;
  }

  NodeSummaryInfo findNodeSummary(ObjectWrapper cellNameObj, ObjectWrapper nodeNameObj) throws DTFJException
  {
    String nodeName = nodeNameObj.getStringValue();

    // Looks up or creates the cell first and then the node within it, so no node record exists
    // outside a cell.
    CellSummaryInfo cell=findCellSummary(cellNameObj);

    NodeSummaryInfo entry = cell.findNodeSummary(nodeName);

    return entry;
  }

  ServerSummaryInfo findServerSummary(ObjectWrapper cellNameObj, ObjectWrapper nodeNameObj, ObjectWrapper serverNameObj) throws DTFJException
  {
    String serverName = serverNameObj.getStringValue();

    // Chains the cell, node and server lookups and creates any missing level on the way, so it
    // returns a record unless a lookup throws.
    NodeSummaryInfo node=findNodeSummary(cellNameObj,nodeNameObj);

    ServerSummaryInfo entry = node.findServerSummary(serverName);

    return entry;
  }

  ServerSummaryInfo findServerSummaryFromServerInfo(ObjectWrapper serverInfo) throws DTFJException
  {
    // Checks the class by its slash-separated name before reading fields, so a wrong object type
    // is reported instead of being read.
    if (!serverInfo.isInstanceOf("com/ibm/ws/management/discovery/ServerInfo"))
    {
      throw new AnalyzerException("WASSystemManagement.Expected_com/ibm/ws/management/discovery/ServerInfo,_got_{0}",new Object[]{serverInfo});
    }

    // ServerInfo keeps the process name in its name field, which is used as the server key.
    ObjectWrapper cellName=serverInfo.getValueAtPath("cell");
    ObjectWrapper nodeName=serverInfo.getValueAtPath("node");
    ObjectWrapper processName=serverInfo.getValueAtPath("name");

    return findServerSummary(cellName,nodeName,processName);
  }

  ServerSummaryInfo findServerSummaryFromMBean(ObjectWrapper mbeanName) throws DTFJException
  {
    // The canonical MBean name string carries cell, node and process as key=value pairs. Each is
    // taken out with its own pattern, and a missing key throws with the whole string in the
    // message.
    String s = mbeanName.getStringValue();

    Matcher mc = cellPattern.matcher(s);
    if (!mc.lookingAt())
    {
      // Error: Bad MBean
      throw new AnalyzerException("WASSystemManagement.Cannot_find_cell_name_in_mbeanName_{0}",new String[]{s});
    }

    Matcher mn = nodePattern.matcher(s);
    if (!mn.lookingAt())
    {
      // Error: Bad MBean
      throw new AnalyzerException("WASSystemManagement.Cannot_find_node_name_in_mbeanName_{0}",new String[]{s});
    }

    Matcher mp = processPattern.matcher(s);
    if (!mp.lookingAt())
    {
      // Error: Bad MBean
      throw new AnalyzerException("WASSystemManagement.Cannot_find_proces_name_in_mbeanName_{0}",new String[]{s});
    }

    // The matched strings are wrapped as ObjectWrapper so that the wrapper-taking
    // findServerSummary can be reused.
    ObjectWrapper mcw=ObjectWrapper.getInstance(getContext(),mc.group(1));
    ObjectWrapper mnw=ObjectWrapper.getInstance(getContext(),mn.group(1));
    ObjectWrapper mpw=ObjectWrapper.getInstance(getContext(),mp.group(1));

    return findServerSummary(mcw,mnw,mpw);
  }

  /**
   * An exception from one cell ends the loop, so the cells after it in name order are not printed.
   * The exception is logged into out.
   */
  void printSummary(IAnalysisReport out)
  {
    try
    {
      // Print all cell sections, sorted by cell name.

      Iterator it = cellSummaries.values().iterator();
      while (it.hasNext())
      {
        CellSummaryInfo entry = (CellSummaryInfo) it.next();
        entry.printSummary(out);
      }

    }
    catch(Exception e)
    {
      logExceptionMessage("Server summaries",e,out);
    }
  }
  }

  /**
   * Single summary tree shared by all helpers through this field. It is filled during
   * scanAllDataStructures and read when produceReport prints the summaries.
   */
  private AllSummaries allSummaries = new AllSummaries();

  //
  //  Scan data structures and at the same time store all objects
  //  in the summary data structures we maintain locally.
  //

  private void scanAllDataStructures(IAnalysisReport detailsReport, AllSummaries summaries)
  {
    //
    //  Admin Service level data (for all server types).
    //

    detailsReport.startSection("Objects related to the overall SM state for this process","TAG_MAJORHEADING");

    // AdminServiceImpl runs first because a null profileKey there marks the local server, and the
    // AdminImpl and AdminOperationsMBean helpers below depend on that mark.
    printAllAdminServiceImplDetails(detailsReport);
    // The cell and node MBeans come before the discovery and monitoring helpers. The roles and
    // pids they set are therefore what later ServerInfo and PidWaiter data are compared against.
    printAllCellNodeMBeanDetails(detailsReport);

    // AdminImpl and AdminOperationsMBean attach to whatever record findThisServer returns. At this
    // point only the AdminServiceImpl scan can have set it, since the RoutingTable scan runs
    // later.
    printAllAdminImplDetails(detailsReport);
    printAllAdminOperationsMBeanDetails(detailsReport);

    // The configuration, application management and file transfer objects are only printed; they
    // update no summary.
    printAllConfigServiceImplDetails(detailsReport);

    printAllAppManagementImplDetails(detailsReport);
    printAllFileTransferConfigImplDetails(detailsReport);

    detailsReport.endSection();

    //
    //  Discovery service stuff.
    //

    detailsReport.startSection("Objects related to the discovery subsystem","TAG_MAJORHEADING");

    // Discovery runs before monitoring, so ServerInfo pids are already recorded when the PidWaiter
    // pids are compared.
    printAllDiscoveryServiceDetails(detailsReport);
    printAllServerInfoDetails(detailsReport);

    detailsReport.endSection();

    //
    //  Monitoring stuff.
    //

    detailsReport.startSection("Objects related to the monitoring subsystem","TAG_MAJORHEADING");

    // RoutingTable marks its owning server as local and links the accessors. PidWaiter then looks
    // servers up in the local server's node. Ping threads run last, so their accessor check
    // compares against the links made here.
    printAllRoutingTableDetails(detailsReport);
    printAllPidWaiterDetails(detailsReport);
    printAllRoutingTablePingThreadDetails(detailsReport);

    detailsReport.endSection();

    //
    //  Status caches and reports of servers, nodes and cells.
    //

    if (debug)
    {
      detailsReport.startSection("Objects related to the status subsystem (??? what is that)","TAG_MAJORHEADING");
    }
    else
    {
      detailsReport.startSection("Objects related to the status subsystem","TAG_MAJORHEADING");
    }

    // Status caches run before status reports. A report carrying a different state for the same
    // node or server therefore throws, and the cache's state is kept.
    printAllStatusCacheDetails(detailsReport);
    printAllStatusReportDetails(detailsReport);

    detailsReport.endSection();

    //
    //  Synchronization-related data.
    //

    detailsReport.startSection("Objects related to the synchronization subsystem","TAG_MAJORHEADING");

    // MultiSyncManager is only printed; the Sync helper links CellSync and NodeSync objects to
    // their cell and node records.
    printAllMultiSyncManagerDetails(detailsReport);
    printAllSyncDetails(detailsReport);

    detailsReport.endSection();

    //
    //  Event objects.
    //

    if (debug)
    {
      detailsReport.startSection("Objects related to the event subsystem (??? what is that)","TAG_MAJORHEADING");
    }
    else
    {
      detailsReport.startSection("Objects related to the event subsystem","TAG_MAJORHEADING");
    }

    // The event-subsystem helpers print counts and fields only and leave the summaries untouched.
    printAllProcessListenerDetails(detailsReport);
    printAllNotificationServiceDetails(detailsReport);
    printAllLocalNotificationServiceDetails(detailsReport);
    printAllListenerInfoDetails(detailsReport);
    printAllNotificationInfoDetails(detailsReport);

    detailsReport.endSection();
  }

  //
  //  Printing helpers. Each prints the details of one kind of object and updates the summaries.
  //

  private void printAllAdminServiceImplDetails(IAnalysisReport out)
  {
    // Collects the instances returned for this class name, subclasses included; the print loop
    // below works through them by index.
    ObjectWrapperCollection instances=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/AdminServiceImpl");

    out.startSection("Details for all AdminServiceImpl objects","TAG_MAJORHEADING");

    if (debug) {
      out.printLiteral("(??? is this always a singleton or do I need to enumerate instances?");
    }

    out.printField("Number of instances",instances.size());

    for (int i=0; i<instances.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)instances.get(i);

      // Each object gets its own print group, closed by endPrintGroup at the end of the iteration.
      // Field prints and logged errors for that object go into out2.
      IAnalysisReport out2=obj.startPrintGroup(out,"Object",obj.getParent(),printMode,"TAG_STANDOUT");

      obj.printValueAtPath(out2,"cellType","cellType");
      obj.printValueAtPath(out2,"cellRegistered","cellRegistered");
      obj.printValueAtPath(out2,"session","session",SessionWrapper.class.getName());
      obj.printValueAtPath(out2,"mbeanName","mbeanName/_canonicalName");
      obj.printValueAtPath(out2,"serverType","serverType");
      // printValueAtPath returns the value's wrapper, which is kept here. A null profileKey is
      // what marks this server as the local one below.
      ObjectWrapper profileKey=obj.printValueAtPath(out2,"profileKey","profileKey");
      obj.printValueAtPath(out2,"domainName","domainName");
      ObjectWrapper cellName=obj.printValueAtPath(out2,"cellName","cellName");
      ObjectWrapper nodeName=obj.printValueAtPath(out2,"nodeName","nodeName");
      ObjectWrapper processName=obj.printValueAtPath(out2,"processName","processName");

      try
      {
        // The record is found by the cell, node and process names printed just above; a null name
        // wrapper ends in the catch.
        ServerSummaryInfo entry=allSummaries.findServerSummary(cellName,nodeName,processName);

        //  There must be at most one AdminService per server.
        if (entry.adminServiceImpl!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_AdminServiceImpl_object_for_this_server");
        }

        // Stored before setThisServer is called, so the link stays even if marking fails because
        // another record was marked first.
        entry.adminServiceImpl=obj;

        //  There's no separate flag to indicate that this is the local server.
        //  We use the profile key to determine this.

        if (profileKey==null)
        {
          allSummaries.setThisServer(entry);
        }
      }
      catch(Exception e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_update_OneServerSummary_record",e,out2);
      }
      
      obj.endPrintGroup();
    }

    out.endSection();
  }

  private void printAllRoutingTableDetails(IAnalysisReport out)
  {
    out.startSection("Details for all RoutingTable objects","TAG_MAJORHEADING");

    if (debug) {
      out.printLiteral("(??? is this always a singleton or do I need to enumerate instances?");
    }

    ObjectWrapperCollection instances=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/RoutingTable");

    out.printField("Number of instances",instances.size());

    for (int i=0; i<instances.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)instances.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"Routing Table",obj.getParent(),printMode,"TAG_STANDOUT");

      // ownInfo is the ServerInfo of the process that owns this routing table; it is used below to
      // mark that process as the local server.
      ObjectWrapper ownInfo=obj.printValueAtPath(out2,"ownInfo","ownInfo");

      obj.printReportAtPath(out2,"parent","parent",RoutingTableAccessorWrapper.class.getName());

      // _rt comes back as a Map whose values are routing table accessor objects, printed through
      // RoutingTableAccessorWrapper; only the values are used below.
      Map _rt;

      if (debug) {
        _rt=(Map)obj.printCollectionValueReportsAtPath(out2,"_rt (??? is this a sufficient expansion)","","_rt",SynchronizedMapWrapper.class.getName(),RoutingTableAccessorWrapper.class.getName());
      }
      else
      {
        _rt=(Map)obj.printCollectionValueReportsAtPath(out2,"_rt","","_rt",SynchronizedMapWrapper.class.getName(),RoutingTableAccessorWrapper.class.getName());
      }

      obj.printValueAtPath(out2,"numMonitorThreads","numMonitorThreads");
      // agentPingThreads values are printed through ArrayListWrapper; the node summary later shows
      // only the size of this map.
      obj.printCollectionValueReportsAtPath(out2,"agentPingThreads","","agentPingThreads",HashMapWrapper.class.getName(),ArrayListWrapper.class.getName());

      try
      {
        // Marking the owner throws if the AdminServiceImpl scan already marked a different server.
        // In that case this routing table is not linked to its node and no accessors are linked.
        ServerSummaryInfo ownServer=allSummaries.findServerSummaryFromServerInfo(ownInfo);
        allSummaries.setThisServer(ownServer);

        NodeSummaryInfo node=ownServer.nodeSummary;

        //  There must be at most one RoutingTable per node.
        if (node.routingTable!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_RoutingTable_object_for_this_node");
        }

        node.routingTable=obj;

        // Each accessor is filed under the server named by its own serverInfo field, so one
        // routing table can link accessors to many server records.
        Iterator it=_rt.values().iterator();
        while (it.hasNext())
        {
          ObjectWrapper routingTableAccessor=(ObjectWrapper)it.next();

          ObjectWrapper serverInfo=routingTableAccessor.getValueAtPath("serverInfo");

          ServerSummaryInfo server=allSummaries.findServerSummaryFromServerInfo(serverInfo);

          //  There must be at most one accessor per server.
          if (server.routingTableAccessor!=null && !server.routingTableAccessor.equals(routingTableAccessor))
          {
            throw new AnalyzerException("WASSystemManagement.More_than_one_RoutingTableAccessor_object_for_this_server");
          }

          // Seeing the same accessor again passes the equals test above, which lets the ping
          // thread scan repeat the link without error.
          server.routingTableAccessor=routingTableAccessor;
        }
      }
      catch(Exception e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_update_Summary_record",e,out2);
      }

      obj.endPrintGroup();
    }

    out.endSection();
  }

  private void printAllRoutingTablePingThreadDetails(IAnalysisReport out)
  {
    out.startSection("Details for all RoutingTable Ping Thread objects","TAG_MAJORHEADING");

    // Both lookups are fetched once for the current runtime and reused for every ping thread.
    WASThreadIDs wasthids=WASThreadIDs.getInstance(getContext(),getContext().getCurrentJavaRuntime());
    AllJavaThreads allJavaThreads = AllJavaThreads.getInstance(getContext(),getContext().getCurrentJavaRuntime());

    ObjectWrapperCollection instances=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/RoutingTable$PingThread");

    out.printField("Number of instances",instances.size());

    for (int i=0; i<instances.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)instances.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"Ping Thread",obj.getParent(),printMode,"TAG_STANDOUT");

      // thname stays null and wasthid stays -1 unless the lookups below succeed. The summary
      // treats these values as "not found".
      String thname = null;
      long wasthid = -1;
      try
      {
        // Maps the heap object to a live JavaThread; null means no running thread is tied to it.
        JavaThread th = allJavaThreads.getThreadFromObject(obj.getJavaObjectValue());
        if (th != null) {
          try {
            thname=th.getName();
            out2.printField("Java thread name",thname);
          }
          catch(DTFJException e) {
            logExceptionMessage("Java thread name",e,out2);
          }
          // The WAS thread ID is read in its own try, so a failure here still leaves the thread
          // name recorded.
          try {
            wasthid=wasthids.getWASThreadID(obj.getJavaObjectValue());
            out2.printFieldHex("WAS thread ID",wasthid);
          }
          catch(DTFJException e) {
            logExceptionMessage("WAS thread ID",e,out2);
          }
        } else {
          out2.printLiteral("No active thread currently associated with this object");
        }
      }
      catch(DTFJException e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_determine_the_associated_JavaThread",e,out2);
      }

      obj.printValueAtPath(out2,"name","name");
      // The name is also read through the superclass field path java.lang.Thread.name.
      obj.printValueAtPath(out2,"name (from superclass)","java.lang.Thread.name");

      // The returned accessor wrapper is reused below. If it is null, the getValueAtPath call
      // throws and the catch logs it.
      ObjectWrapper routingTableAccessor=obj.printReportAtPath(out2,"accessor","accessor",RoutingTableAccessorWrapper.class.getName());

      try
      {
        ObjectWrapper serverInfo=routingTableAccessor.getValueAtPath("serverInfo");

        ServerSummaryInfo server=allSummaries.findServerSummaryFromServerInfo(serverInfo);

        //  There must be at most one accessor per server.
        if (server.routingTableAccessor!=null && !server.routingTableAccessor.equals(routingTableAccessor))
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_RoutingTableAccessor_object_for_this_server");
        }

        // An accessor that the RoutingTable scan already linked passes the equals check, so the
        // link is simply rewritten.
        server.routingTableAccessor=routingTableAccessor;

        //  There must be at most one ping thread per server.

        if (server.routingTablePingThread!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_RoutingTablePingThread_for_this_server");
        }

        server.routingTablePingThread=obj;
        // Name and ID are copied only together. With no name, the summary prints "(no ping thread
        // found)" even though the object itself is stored.
        if (thname != null) {
          server.routingTablePingThreadName=thname;
          server.routingTablePingThreadWASThreadID=wasthid;
        } else {
          server.routingTablePingThreadName=null;
        }
      }
      catch(Exception e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_update_Summary_record",e,out2);
      }

      obj.endPrintGroup();
    }

    out.endSection();
  }

  /**
   * Printed only; the summary reads the running flag later through the DeploymentManager's
   * multiSync field.
   */
  private void printAllMultiSyncManagerDetails(IAnalysisReport out)
  {
    out.startSection("Details for all MultiSyncManager objects","TAG_MAJORHEADING");

    if (debug) {
      out.printLiteral("(??? is this always a singleton or do I need to enumerate instances?");
    }

    ObjectWrapperCollection instances=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/deploymentmanager/MultiSyncManager");

    out.printField("Number of instances",instances.size());

    for (int i=0; i<instances.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)instances.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"Object",obj.getParent(),printMode,"TAG_STANDOUT");

      obj.printValueAtPath(out2,"isRunning","isRunning");
      // Each autoSyncStates map entry is printed with the label "Entry".
      obj.printCollectionEntriesAtPath(out2,"autoSyncStates","Entry","autoSyncStates",HashMapWrapper.class.getName());

      obj.endPrintGroup();
    }

    out.endSection();
  }

  /**
   * Only the instance count and a placeholder line are printed for each object.
   */
  private void printAllProcessListenerDetails(IAnalysisReport out)
  {
    out.startSection("Details for all ProcessListener objects","TAG_MAJORHEADING");

    if (debug) {
      out.printLiteral("(??? is this useful? it seems to simply point to the NotificationService object, which is already shown below anyway)");
    }

    ObjectWrapperCollection instances=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/event/ProcessListener");

    out.printField("Number of instances",instances.size());

    for (int i=0; i<instances.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)instances.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"Object",obj.getParent(),printMode,"TAG_STANDOUT");

      out2.printLiteral("(no customized fields report yet)");

      obj.endPrintGroup();
    }

    out.endSection();
  }

  /**
   * Attaches each AdminOperationsMBean to the local server record. A second one throws, and if no
   * local server is marked yet, each one is logged instead.
   */
  private void printAllAdminOperationsMBeanDetails(IAnalysisReport out)
  {
    out.startSection("Details for all AdminOperationsMBean objects","TAG_MAJORHEADING");

    if (debug) {
      out.printLiteral("(??? is this always a singleton or do I need to enumerate instances?");
    }

    ObjectWrapperCollection instances=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/component/AdminOperationsMBean");

    out.printField("Number of instances",instances.size());

    for (int i=0; i<instances.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)instances.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"Object",obj.getParent(),printMode,"TAG_STANDOUT");

      obj.printValueAtPath(out2,"nodeFederationOrRemovalInProgress","nodeFederationOrRemovalInProgress");
      obj.printValueAtPath(out2,"currentToken/value","currentToken/value");

      try
      {
        ServerSummaryInfo entry=allSummaries.findThisServer();

        //  There must be at most one such object for the local server.
        if (entry.adminOperationsMBean!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_AdminOperationsMBean_object_for_the_local_server");
        }

        entry.adminOperationsMBean=obj;
      }
      catch(Exception e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_update_Summary_record",e,out2);
      }

      obj.endPrintGroup();
    }

    out.endSection();
  }

  /**
   * Works like the AdminOperationsMBean helper, except that the print group is closed before the
   * summary update and any error message is written to out2 after that.
   */
  private void printAllAdminImplDetails(IAnalysisReport out)
  {
    out.startSection("Details for all AdminImpl objects","TAG_MAJORHEADING");

    if (debug) {
      out.printLiteral("(??? is this always a singleton or do I need to enumerate instances?");
    }

    ObjectWrapperCollection instances=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/component/AdminImpl");

    out.printField("Number of instances",instances.size());

    for (int i=0; i<instances.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)instances.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"Object",obj.getParent(),printMode,"TAG_STANDOUT");

      obj.printValueAtPath(out2,"serverStarted","serverStarted");
      obj.printValueAtPath(out2,"_serverLogRoot","_serverLogRoot");

      obj.endPrintGroup();

      try
      {
        ServerSummaryInfo entry=allSummaries.findThisServer();

        //  There must be at most one such object for the local server.
        if (entry.adminImpl!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_AdminImpl_object_for_the_local_server");
        }

        entry.adminImpl=obj;
      }
      catch(Exception e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_update_Summary_record",e,out2);
      }
    }

    out.endSection();
  }

  /**
   * Count and placeholder only, like ProcessListener.
   */
  private void printAllListenerInfoDetails(IAnalysisReport out)
  {
    out.startSection("Details for all ListenerInfo objects","TAG_MAJORHEADING");

    if (debug) {
      out.printLiteral("(??? do we need an explicit listing for all these, or only as referenced from other objects (e.g. the LocalNotificationService)");
    }

    ObjectWrapperCollection instances=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/event/ListenerInfo");

    out.printField("Number of instances",instances.size());

    for (int i=0; i<instances.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)instances.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"Object",obj.getParent(),printMode,"TAG_STANDOUT");

      out2.printLiteral("(no customized fields report yet)");

      obj.endPrintGroup();
    }

    out.endSection();
  }

  /**
   * Only the canonical name of each NotificationInfo's name field is printed.
   */
  private void printAllNotificationInfoDetails(IAnalysisReport out)
  {
    out.startSection("Details for all NotificationInfo objects","TAG_MAJORHEADING");

    if (debug) {
      out.printLiteral("(??? should we print all instances from the top level, or only as referenced from other objects (e.g. ListenerInfo)");
    }

    ObjectWrapperCollection instances=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/event/NotificationInfo");

    out.printField("Number of instances",instances.size());

    for (int i=0; i<instances.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)instances.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"Object",obj.getParent(),printMode,"TAG_STANDOUT");

      obj.printValueAtPath(out2,"name","name/_canonicalName");

      obj.endPrintGroup();
    }

    out.endSection();
  }

  /**
   * Prints the entries of the listeners list with an empty entry label; no summary update.
   */
  private void printAllNotificationServiceDetails(IAnalysisReport out)
  {
    out.startSection("Details for all NotificationService objects","TAG_MAJORHEADING");

    if (debug) {
      out.printLiteral("(??? is this always a singleton or should we threadPools all instances)");
    }

    ObjectWrapperCollection instances=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/event/NotificationService");

    out.printField("Number of instances",instances.size());

    for (int i=0; i<instances.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)instances.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"Object",obj.getParent(),printMode,"TAG_STANDOUT");

      obj.printCollectionEntriesAtPath(out2,"listeners","","listeners",ArrayListWrapper.class.getName());

      obj.endPrintGroup();
    }

    out.endSection();
  }

  /**
   * The debug and normal branches make the same call and differ only in the label.
   */
  private void printAllLocalNotificationServiceDetails(IAnalysisReport out)
  {
    out.startSection("Details for all LocalNotificationService objects","TAG_MAJORHEADING");

    if (debug) {
      out.printLiteral("(??? are these objects always referenced from the NotificationService object, or should we enumerate all instances from the top level)");
    }

    ObjectWrapperCollection instances=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/event/LocalNotificationService");

    out.printField("Number of instances",instances.size());

    for (int i=0; i<instances.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)instances.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"Object",obj.getParent(),printMode,"TAG_STANDOUT");

      if (debug) {
        obj.printCollectionEntriesAtPath(out2,"listeners (??? should we expand these in-place? what to show?)","","listeners",ArrayListWrapper.class.getName());
      }
      else
      {
        obj.printCollectionEntriesAtPath(out2,"listeners","","listeners",ArrayListWrapper.class.getName());
      }

      obj.endPrintGroup();
    }

    out.endSection();
  }

  /**
   * PidWaiter objects attach to servers by process name within the local server's node and can
   * supply that server's pid.
   */
  private void printAllPidWaiterDetails(IAnalysisReport out)
  {
    out.startSection("Details for all PidWaiter objects","TAG_MAJORHEADING");

    if (debug) {
      out.printLiteral("(??? are these objects always reference from somewhere else, or should we enumerate all instances from the top level)");
    }

    ObjectWrapperCollection instances=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/nodeagent/PidWaiter");

    out.printField("Number of instances",instances.size());

    for (int i=0; i<instances.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)instances.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"Object",obj.getParent(),printMode,"TAG_STANDOUT");

      ObjectWrapper processName=obj.printValueAtPath(out2,"processName","processName");
      ObjectWrapper pid=obj.printValueAtPath(out2,"pid","pid"); // can be null
      obj.printValueAtPath(out2,"session","session",SessionWrapper.class.getName());
      obj.printValueAtPath(out2,"processStopping","processStopping");
      obj.printValueAtPath(out2,"processIsTerminated","processIsTerminated");
      obj.printValueAtPath(out2,"pingInterval","pingInterval");
      obj.printValueAtPath(out2,"timeout","timeout");
      obj.printValueAtPath(out2,"processAliveTimeout","processAliveTimeout");

      // If no local server was marked, findThisServer throws and the waiter stays unlinked. A null
      // processName also ends in the catch.
      try
      {
        //  The waited-for server is looked up by process name in the local server's node.
        ServerSummaryInfo server=allSummaries.findThisServer().nodeSummary.findServerSummary(processName.getStringValue());

        //  There must be at most one PidWaiter per server.
        if (server.pidWaiter!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_PidWaiter_object_for_this_server");
        }

        // The waiter is linked before the pid check, so it stays linked even when the pid
        // conflicts.
        server.pidWaiter=obj;

        String serverPid=null;
        // Only a String-typed pid value is used; any other value counts as no pid.
        if (pid!=null && pid.isString())
        {
          serverPid=pid.getStringValue();
        }

        // A null pid also differs from a recorded one, so a waiter without a pid throws for a
        // server whose pid was already recorded. Example: recorded "4711" and waiter pid null give
        // a conflict, while a recorded null accepts any value.
        if (server.serverPid!=null && !server.serverPid.equals(serverPid))
        {
          throw new AnalyzerException("WASSystemManagement.Found_several_different_pids_for_server_{0}",new Object[]{processName.getStringValue()});
        }

        server.serverPid=serverPid;
      }
      catch(Exception e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_update_Summary_record",e,out2);
      }

      obj.endPrintGroup();
    }

    out.endSection();
  }

  /**
   * ServerInfo objects fill a server's serverInfo, role and pid; objects without a name are
   * printed but not filed.
   */
  private void printAllServerInfoDetails(IAnalysisReport out)
  {
    out.startSection("Details for all ServerInfo objects","TAG_MAJORHEADING");

    ObjectWrapperCollection instances=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/discovery/ServerInfo");

    out.printField("Number of instances",instances.size());

    for (int i=0; i<instances.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)instances.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"ServerInfo",obj.getParent(),printMode,"TAG_STANDOUT");

      ObjectWrapper pid=obj.printValueAtPath(out2,"pid","pid");
      ObjectWrapper cell=obj.printValueAtPath(out2,"cell","cell");
      ObjectWrapper node=obj.printValueAtPath(out2,"node","node");
      ObjectWrapper name=obj.printValueAtPath(out2,"name","name");
      ObjectWrapper role=obj.printValueAtPath(out2,"role","role");
      obj.printValueAtPath(out2,"version","version");
      obj.printValueAtPath(out2,"hostName","hostName");

      obj.printCollectionEntriesAtPath(out2,"services","","services",VectorWrapper.class.getName());

      // A null name skips the summary update, since the server key would be missing.
      if (name != null)
      {
        try
        {
          ServerSummaryInfo server=allSummaries.findServerSummary(cell,node,name);

          if (server.serverInfo!=null)
          {
            throw new AnalyzerException("WASSystemManagement.More_than_one_ServerInfo_object_for_this_server");
          }

          server.serverInfo=obj;

          // The MBean scan may already have set "DeploymentManager" or "NodeAgent". A ServerInfo
          // role with other text throws here, after serverInfo is linked and before the pid is
          // recorded.
          if (server.roleDescription!=null && !server.roleDescription.equals(role.getStringValue()))
          {
            throw new AnalyzerException("WASSystemManagement.Found_several_different_role_descriptions_for_server_{0}",new Object[]{name.getStringValue()});
          }

          // A null role wrapper throws NullPointerException at getStringValue, and the catch logs
          // it.
          server.roleDescription=role.getStringValue();

          String serverPid=null;
          if (pid!=null && pid.isString())
          {
            serverPid=pid.getStringValue();
          }

          if (server.serverPid!=null && !server.serverPid.equals(serverPid))
          {
            throw new AnalyzerException("WASSystemManagement.Found_several_different_pids_for_server_{0}",new Object[]{name.getStringValue()});
          }

          server.serverPid=serverPid;
        }
        catch(Exception e)
        {
          logExceptionMessage("WASSystemManagement.Cannot_update_Summary_record",e,out2);
        }
      }

      obj.endPrintGroup();
    }

    out.endSection();
  }

  /**
   * DiscoveryService objects are filed one per node, by their cellName and nodeName fields.
   */
  private void printAllDiscoveryServiceDetails(IAnalysisReport out)
  {
    out.startSection("Details for all DiscoveryService objects","TAG_MAJORHEADING");

    if (debug) {
      out.printLiteral("(??? is this always a singleton or do I need to enumerate instances?");
    }

    ObjectWrapperCollection instances=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/discovery/DiscoveryService");

    out.printField("Number of instances",instances.size());

    for (int i=0; i<instances.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)instances.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"DiscoveryService",obj.getParent(),printMode,"TAG_STANDOUT");

      obj.printValueAtPath(out2,"adminType","adminType");
      ObjectWrapper cellName=obj.printValueAtPath(out2,"cellName","cellName");
      ObjectWrapper nodeName=obj.printValueAtPath(out2,"nodeName","nodeName");
      obj.printValueAtPath(out2,"endpoint/address","endpoint/address",EndpointAddressWrapper.class.getName());

      obj.printReportAtPath(out2,"advertisement","advertisement",PeerAdvWrapper.class.getName());
      obj.printValueAtPath(out2,"serviceAddress","serviceAddress",EndpointAddressWrapper.class.getName());

      //  The ServerInfo objects are printed in their own section.

      obj.printValueAtPath(out2,"serverInfo (see below)","serverInfo");

      if (debug) {
        obj.printCollectionEntriesAtPath(out2,"discoveryListeners (??? is this useful? the CM/NADiscoveryAdapter seems to simply point back to this object and has no new info)","endPoint","discoveryListeners",VectorWrapper.class.getName());
      }
      else
      {
        obj.printCollectionEntriesAtPath(out2,"discoveryListeners","endPoint","discoveryListeners",VectorWrapper.class.getName());
      }

      obj.printCollectionEntriesAtPath(out2,"unresolvableHosts","","unresolvableHosts",HashSetWrapper.class.getName());

      if (debug) {
        out2.printLiteral("(??? is there a way to get the threadPools of discovered servers from here, or do we need to enumerate instances of ServerInfo from top-level");
        out2.printLiteral("(??? how to threadPools the discovery threads? I thought it was supposed to be in CM/NADiscoveryAdapter, but does not seem to be there)");
      }

      try
      {
        // A second DiscoveryService for the same node throws and leaves the first one linked.
        NodeSummaryInfo node=allSummaries.findNodeSummary(cellName,nodeName);

        //  There must be at most one discovery service per node.
        if (node.discoveryService!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_DiscoveryService_object_for_this_server");
        }

        node.discoveryService=obj;
      }
      catch(Exception e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_update_Summary_record",e,out2);
      }
      
      obj.endPrintGroup();
    }

    out.endSection();
  }

  /**
   * Printed only; no summary update.
   */
  private void printAllAppManagementImplDetails(IAnalysisReport out)
  {
    out.startSection("Details for all AppManagementImpl objects","TAG_MAJORHEADING");

    ObjectWrapperCollection instances=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/application/AppManagementImpl");

    if (debug) {
      out.printLiteral("(??? is this always a singleton or do I need to enumerate instances?");
    }

    out.printField("Number of instances",instances.size());

    for (int i=0; i<instances.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)instances.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"Object",obj.getParent(),printMode,"TAG_STANDOUT");

      //  Print the canonical name only if the mbeanName is set.

      try
      {
        // The canonical name path is used only when the mbeanName field is non-null; otherwise the
        // field itself is printed.
        if (obj.getValueAtPath("mbeanName") != null) {
          obj.printValueAtPath(out2,"mbeanName","mbeanName/_canonicalName");
        } else {
          obj.printValueAtPath(out2,"mbeanName","mbeanName");
        }
      }
      catch(DTFJException exc)
      {
        logExceptionMessage("No mbeanName field",exc,out2);
      }

      // _props entries are printed through HashtableWrapper with an empty entry label.
      obj.printCollectionEntriesAtPath(out2,"_props","","_props",HashtableWrapper.class.getName());

      obj.endPrintGroup();
    }

    out.endSection();
  }

  /**
   * Status caches come in three subclasses, each handled by its own loop; the count printed is the
   * sum of the three collections.
   */
  private void printAllStatusCacheDetails(IAnalysisReport out)
  {
    out.startSection("Details for all StatusCache objects","TAG_MAJORHEADING");

    if (debug) {
      out.printLiteral("(??? is this always a singleton or do I need to enumerate instances?");
    }

    ObjectWrapperCollection deploymentManagerStatusCaches=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/status/DeploymentManagerStatusCache");
    ObjectWrapperCollection nodeAgentStatusCaches=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/status/NodeAgentStatusCache");
    ObjectWrapperCollection appServerStatusCaches=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/status/AppServerStatusCache");

    out.printField("Number of instances",deploymentManagerStatusCaches.size()+nodeAgentStatusCaches.size()+appServerStatusCaches.size());

    for (int i=0; i<deploymentManagerStatusCaches.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)deploymentManagerStatusCaches.get(i);

      // The cache's own cell, node and server names are the keys for all of its summary updates
      // below.
      IAnalysisReport out2=obj.startPrintGroup(out,"Deployment Manager Status Cache",obj.getParent(),printMode,"TAG_STANDOUT");

      ObjectWrapper _cellName=obj.printValueAtPath(out2,"_cellName","_cellName");
      ObjectWrapper _nodeName=obj.printValueAtPath(out2,"_nodeName","_nodeName");
      ObjectWrapper _serverName=obj.printValueAtPath(out2,"_serverName","_serverName");

      obj.printCollectionEntriesAtPath(out2,"_servers","","_servers",SynchronizedSetWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_server_reports","","_server_reports",SynchronizedMapWrapper.class.getName());
      // The returned map is kept: its keys are server-name wrappers and its values are state
      // wrappers, read with getStringValue below.
      Map _server_state=(Map)obj.printCollectionEntriesAtPath(out2,"_server_state","","_server_state",SynchronizedMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"server_type","","server_type",HashMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_serverIndexes","","_serverIndexes",HashMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_nodes","","_nodes",SynchronizedSetWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_off_level_nodes","","_off_level_nodes",SynchronizedSetWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"node_reports","","node_reports",SynchronizedMapWrapper.class.getName());
      // nodeagent_state maps node-name wrappers to state wrappers and feeds the node states.
      Map _nodeagent_state=(Map)obj.printCollectionEntriesAtPath(out2,"nodeagent_state","","nodeagent_state",SynchronizedMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_clusters","","_clusters",SynchronizedSetWrapper.class.getName());

      if (debug) {
        obj.printCollectionEntriesAtPath(out2,"_cluster_xml (??? do we need expansion of entries)","","_cluster_xml",SynchronizedMapWrapper.class.getName());
      }
      else
      {
        obj.printCollectionEntriesAtPath(out2,"_cluster_xml","","_cluster_xml",SynchronizedMapWrapper.class.getName());
      }

      obj.printCollectionEntriesAtPath(out2,"cluster_state","","cluster_state",SynchronizedMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_app_state","","_app_state",SynchronizedMapWrapper.class.getName());

      //  TODO: put this into the application summaries.
      obj.printCollectionEntriesAtPath(out2,"_app_deployments","","_app_deployments",SynchronizedMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_port_state","","_port_state",SynchronizedMapWrapper.class.getName());

      try
      {
        ServerSummaryInfo myServer=allSummaries.findServerSummary(_cellName,_nodeName,_serverName);

        //  There must be at most one status cache per server.
        if (myServer.statusCache!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_StatusCache_object_for_this_server");
        }

        myServer.statusCache=obj;

        // Every server state is filed under the cache's own cell and node, so a server named here
        // becomes a server of _nodeName. A different state for that server throws, which also
        // stops the remaining entries of this map.
        Iterator _server_state_it=_server_state.entrySet().iterator();
        while (_server_state_it.hasNext())
        {
          Map.Entry entry=(Map.Entry)_server_state_it.next();

          ObjectWrapper serverName=(ObjectWrapper)entry.getKey();
          String state=((ObjectWrapper)entry.getValue()).getStringValue();

          ServerSummaryInfo server=allSummaries.findServerSummary(_cellName,_nodeName,serverName);

          if (server.state!=null && !server.state.equals(state))
          {
            throw new AnalyzerException("WASSystemManagement.Found_several_different_states_for_server_{0}",new Object[]{serverName.getStringValue()});
          }

          server.state=state;
        }

        // Node states use the cache's cell with each map key as the node name. A conflicting state
        // throws and stops the remaining entries.
        Iterator nodeagent_state_it=_nodeagent_state.entrySet().iterator();
        while (nodeagent_state_it.hasNext())
        {
          Map.Entry entry=(Map.Entry)nodeagent_state_it.next();

          ObjectWrapper nodeName=(ObjectWrapper)entry.getKey();
          String state=((ObjectWrapper)entry.getValue()).getStringValue();

          NodeSummaryInfo node=allSummaries.findNodeSummary(_cellName,nodeName);

          if (node.state!=null && !node.state.equals(state))
          {
            throw new AnalyzerException("WASSystemManagement.Found_several_different_states_for_node_{0}",new Object[]{nodeName.getStringValue()});
          }

          node.state=state;
       }
      }
      catch(Exception e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_update_Summary_record",e,out2);
      }

      obj.endPrintGroup();
    }

    // Node agent caches link themselves to their own server record and set the states of the
    // servers in server_state, but set no node states.
    for (int i=0; i<nodeAgentStatusCaches.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)nodeAgentStatusCaches.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"Node Agent Status Cache",obj.getParent(),printMode,"TAG_STANDOUT");

      ObjectWrapper _cellName=obj.printValueAtPath(out2,"_cellName","_cellName");
      ObjectWrapper _nodeName=obj.printValueAtPath(out2,"_nodeName","_nodeName");
      ObjectWrapper _serverName=obj.printValueAtPath(out2,"_serverName","_serverName");

      obj.printCollectionEntriesAtPath(out2,"_servers","","_servers",SynchronizedSetWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"server_reports","","server_reports",SynchronizedMapWrapper.class.getName());
      Map _server_state=(Map)obj.printCollectionEntriesAtPath(out2,"server_state","","server_state",SynchronizedMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_serverIndexes","","_serverIndexes",SynchronizedMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_nodes","","_nodes",SynchronizedSetWrapper.class.getName());
      obj.printValueAtPath(out2,"currentReport","currentReport");
      obj.printCollectionEntriesAtPath(out2,"_clusters","","_clusters",SynchronizedSetWrapper.class.getName());

      if (debug) {
        obj.printCollectionEntriesAtPath(out2,"_cluster_xml (??? do we need expansion of entries)","","_cluster_xml",SynchronizedMapWrapper.class.getName());
      }
      else
      {
        obj.printCollectionEntriesAtPath(out2,"_cluster_xml","","_cluster_xml",SynchronizedMapWrapper.class.getName());
      }

      obj.printCollectionEntriesAtPath(out2,"_app_state","","_app_state",SynchronizedMapWrapper.class.getName());

      //  TODO: put this into the application summaries.
      obj.printCollectionEntriesAtPath(out2,"_app_deployments","","_app_deployments",SynchronizedMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_port_state","","_port_state",SynchronizedMapWrapper.class.getName());

      try
      {
        ServerSummaryInfo myServer=allSummaries.findServerSummary(_cellName,_nodeName,_serverName);

        //  There must be at most one status cache per server.
        if (myServer.statusCache!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_StatusCache_object_for_this_server");
        }

        myServer.statusCache=obj;

        Iterator _server_state_it=_server_state.entrySet().iterator();
        while (_server_state_it.hasNext())
        {
          Map.Entry entry=(Map.Entry)_server_state_it.next();

          ObjectWrapper serverName=(ObjectWrapper)entry.getKey();
          String state=((ObjectWrapper)entry.getValue()).getStringValue();

          ServerSummaryInfo server=allSummaries.findServerSummary(_cellName,_nodeName,serverName);

          if (server.state!=null && !server.state.equals(state))
          {
            throw new AnalyzerException("WASSystemManagement.Found_several_different_states_for_server_{0}",new Object[]{serverName.getStringValue()});
          }

          server.state=state;
        }
      }
      catch(Exception e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_update_Summary_record",e,out2);
      }

      obj.endPrintGroup();
    }

    // AppServer caches only link the cache to their own server record.
    for (int i=0; i<appServerStatusCaches.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)appServerStatusCaches.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"AppServer Status Cache",obj.getParent(),printMode,"TAG_STANDOUT");

      ObjectWrapper _cellName=obj.printValueAtPath(out2,"_cellName","_cellName");
      ObjectWrapper _nodeName=obj.printValueAtPath(out2,"_nodeName","_nodeName");
      ObjectWrapper _serverName=obj.printValueAtPath(out2,"_serverName","_serverName");

      obj.printCollectionEntriesAtPath(out2,"_servers","","_servers",SynchronizedSetWrapper.class.getName());

      obj.printCollectionEntriesAtPath(out2,"_serverIndexes","","_serverIndexes",SynchronizedMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_nodes","","_nodes",SynchronizedSetWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_clusters","","_clusters",SynchronizedSetWrapper.class.getName());

      if (debug) {
        obj.printCollectionEntriesAtPath(out2,"_cluster_xml (??? do we need expansion of entries)","","_cluster_xml",SynchronizedMapWrapper.class.getName());
      }
      else
      {
        obj.printCollectionEntriesAtPath(out2,"_cluster_xml","","_cluster_xml",SynchronizedMapWrapper.class.getName());
      }

      obj.printCollectionEntriesAtPath(out2,"_app_state","","_app_state",SynchronizedMapWrapper.class.getName());

      //  TODO: put this into the application summaries.
      obj.printCollectionEntriesAtPath(out2,"_app_deployments","","_app_deployments",SynchronizedMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_port_state","","_port_state",SynchronizedMapWrapper.class.getName());

      try
      {
        ServerSummaryInfo myServer=allSummaries.findServerSummary(_cellName,_nodeName,_serverName);

        //  There must be at most one status cache per server.
        if (myServer.statusCache!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_StatusCache_object_for_this_server");
        }

        myServer.statusCache=obj;
      }
      catch(Exception e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_update_Summary_record",e,out2);
      }

      obj.endPrintGroup();
    }

    out.endSection();
  }

  /**
   * Reports come in three subclasses. The deployment manager report fills cell and node data, the
   * node agent report fills node and server data, and the AppServer report fills one server.
   */
  private void printAllStatusReportDetails(IAnalysisReport out)
  {
    out.startSection("Details for all StatusReport objects","TAG_MAJORHEADING");

    ObjectWrapperCollection deploymentManagerStatusReports=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/status/DeploymentManagerStatusReport");
    ObjectWrapperCollection nodeAgentStatusReports=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/status/NodeAgentStatusReport");
    ObjectWrapperCollection appServerStatusReports=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/status/AppServerStatusReport");

    out.printField("Number of instances",deploymentManagerStatusReports.size()+nodeAgentStatusReports.size()+appServerStatusReports.size());

    for (int i=0; i<deploymentManagerStatusReports.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)deploymentManagerStatusReports.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"Deployment Manager Status Report",obj.getParent(),printMode,"TAG_STANDOUT");

      obj.printValueAtPath(out2,"timestamp","timestamp",DateWrapper.class.getName());
      ObjectWrapper cell=obj.printValueAtPath(out2,"cell","cell");
      obj.printValueAtPath(out2,"_server","_server");

      obj.printCollectionEntriesAtPath(out2,"servers","","servers",HashMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_server_types","","_server_types",HashMapWrapper.class.getName());

      obj.printCollectionEntriesAtPath(out2,"nodes","","nodes",LinkedListWrapper.class.getName());

      obj.printCollectionEntriesAtPath(out2,"node_reports","","node_reports",HashtableWrapper.class.getName());
      // node_states is kept as a Map from node-name wrapper to state wrapper.
      Map node_states=(Map)obj.printCollectionEntriesAtPath(out2,"node_states","","node_states",HashtableWrapper.class.getName());

      obj.printCollectionEntriesAtPath(out2,"_back_level_nodes","","_back_level_nodes",HashSetWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"cluster_xml","","cluster_xml",SynchronizedMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"cluster_states","","cluster_states",HashtableWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"deployments","","deployments",SynchronizedMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"total_app_state","","total_app_state",HashMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_back_level_apps","","_back_level_apps",HashSetWrapper.class.getName());

      try
      {
        // The report is linked to the cell named by its cell field, and the node states below are
        // filed in that same cell.
        CellSummaryInfo myCell=allSummaries.findCellSummary(cell);

        //  There must be at most one report per cell from the deployment manager.
        if (myCell.statusReport!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_StatusReport_object_for_this_cell/DeploymentManager");
        }

        myCell.statusReport=obj;

        //  Complete the node summaries with state info.

        Iterator node_states_it=node_states.entrySet().iterator();
        while (node_states_it.hasNext())
        {
          Map.Entry entry=(Map.Entry)node_states_it.next();

          ObjectWrapper nodeName=(ObjectWrapper)entry.getKey();
          String state=((ObjectWrapper)entry.getValue()).getStringValue();

          // Nodes named in node_states are created if no other helper mentioned them, so the
          // summary can list nodes known only from this report.
          NodeSummaryInfo theNode=allSummaries.findNodeSummary(cell,nodeName);

          if (theNode.state!=null && !theNode.state.equals(state))
          {
            throw new AnalyzerException("WASSystemManagement.Found_several_different_states_for_node_{0}",new Object[]{nodeName.getStringValue()});
          }

          theNode.state=state;
       }
      }
      catch(Exception e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_update_Summary_record",e,out2);
      }

      obj.endPrintGroup();
    }

    for (int i=0; i<nodeAgentStatusReports.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)nodeAgentStatusReports.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"Node Agent Status Report",obj.getParent(),printMode,"TAG_STANDOUT");

      obj.printValueAtPath(out2,"timestamp","timestamp",DateWrapper.class.getName());
      ObjectWrapper cell=obj.printValueAtPath(out2,"cell","cell");
      ObjectWrapper node=obj.printValueAtPath(out2,"node","node");
      obj.printValueAtPath(out2,"_server","_server");

      obj.printCollectionEntriesAtPath(out2,"servers","","servers",HashMapWrapper.class.getName());

      obj.printCollectionEntriesAtPath(out2,"server_reports","","server_reports",HashtableWrapper.class.getName());
      // server_states maps server-name wrappers to state wrappers for the servers of this report's
      // node.
      Map server_states=(Map)obj.printCollectionEntriesAtPath(out2,"server_states","","server_states",HashtableWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"server_types","","server_types",HashtableWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_server_types","","_server_types",HashMapWrapper.class.getName());

      obj.printCollectionEntriesAtPath(out2,"nodes","","nodes",LinkedListWrapper.class.getName());

      obj.printCollectionEntriesAtPath(out2,"_back_level_nodes","","_back_level_nodes",HashSetWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"cluster_xml","","cluster_xml",SynchronizedMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"deployments","","deployments",SynchronizedMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"total_app_state","","total_app_state",HashMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_back_level_apps","","_back_level_apps",HashSetWrapper.class.getName());

      try
      {
        // The node agent report is linked to the node record, not to a server record.
        NodeSummaryInfo myNode=allSummaries.findNodeSummary(cell,node);

        //  There must be at most one per node.
        if (myNode.statusReport!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_StatusReport_object_for_this_server");
        }

        myNode.statusReport=obj;

        //  Complete the server summaries with state info.

        Iterator server_states_it=server_states.entrySet().iterator();
        while (server_states_it.hasNext())
        {
          Map.Entry entry=(Map.Entry)server_states_it.next();

          ObjectWrapper serverName=(ObjectWrapper)entry.getKey();
          String state=((ObjectWrapper)entry.getValue()).getStringValue();

          // Each state is filed under the report's cell and node. A status cache may already have
          // set it, and a different value throws.
          ServerSummaryInfo server=allSummaries.findServerSummary(cell,node,serverName);

          if (server.state!=null && !server.state.equals(state))
          {
            throw new AnalyzerException("WASSystemManagement.Found_several_different_states_for_server_{0}",new Object[]{serverName.getStringValue()});
          }

          server.state=state;
        }
      }
      catch(Exception e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_update_Summary_record",e,out2);
      }

      obj.endPrintGroup();
    }

    for (int i=0; i<appServerStatusReports.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)appServerStatusReports.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"AppServer Status Report",obj.getParent(),printMode,"TAG_STANDOUT");

      obj.printValueAtPath(out2,"timestamp","timestamp",DateWrapper.class.getName());
      ObjectWrapper cell=obj.printValueAtPath(out2,"cell","cell");
      ObjectWrapper node=obj.printValueAtPath(out2,"node","node");
      ObjectWrapper _server=obj.printValueAtPath(out2,"_server","_server");

      obj.printCollectionEntriesAtPath(out2,"servers","","servers",HashMapWrapper.class.getName());

      obj.printCollectionEntriesAtPath(out2,"server_types","","server_types",HashMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_server_types","","_server_types",HashMapWrapper.class.getName());

      obj.printCollectionEntriesAtPath(out2,"nodes","","nodes",LinkedListWrapper.class.getName());

      obj.printCollectionEntriesAtPath(out2,"_back_level_nodes","","_back_level_nodes",HashSetWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"cluster_xml","","cluster_xml",SynchronizedMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"deployments","","deployments",SynchronizedMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"cache","","cache",SynchronizedMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"total_app_state","","total_app_state",HashMapWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"_back_level_apps","","_back_level_apps",HashSetWrapper.class.getName());

      obj.printCollectionEntriesAtPath(out2,"ports","","ports",SynchronizedMapWrapper.class.getName());

      try
      {
        // AppServer reports name their server through cell, node and _server.
        ServerSummaryInfo myServer=allSummaries.findServerSummary(cell,node,_server);

        //  There must be at most one status report per server.
        if (myServer.statusReport!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_StatusReport_object_for_this_server");
        }

        myServer.statusReport=obj;
      }
      catch(Exception e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_update_Summary_record",e,out2);
      }

      obj.endPrintGroup();
    }

    out.endSection();
  }

  /**
   * Printed only, with serverProperties expanded through PropertiesWrapper.
   */
  private void printAllFileTransferConfigImplDetails(IAnalysisReport out)
  {
    out.startSection("Details for all FileTransferConfigImpl objects","TAG_MAJORHEADING");

    ObjectWrapperCollection instances=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/filetransfer/FileTransferConfigImpl");

    out.printField("Number of instances",instances.size());

    for (int i=0; i<instances.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)instances.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"Object",obj.getParent(),printMode,"TAG_STANDOUT");

      obj.printReportAtPath(out2,"serverProperties","serverProperties",PropertiesWrapper.class.getName());

      obj.endPrintGroup();
    }

    out.endSection();
  }

  /**
   * Printed only; sessionProps entries are labelled "Entry".
   */
  private void printAllConfigServiceImplDetails(IAnalysisReport out)
  {
    out.startSection("Details for all ConfigServiceImpl objects","TAG_MAJORHEADING");

    if (debug) {
      out.printLiteral("(??? is this always a singleton or do I need to enumerate instances?");
    }

    ObjectWrapperCollection instances=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/configservice/ConfigServiceImpl");

    out.printField("Number of instances",instances.size());

    for (int i=0; i<instances.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)instances.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"Object",obj.getParent(),printMode,"TAG_STANDOUT");

      obj.printReportAtPath(out2,"props","props",PropertiesWrapper.class.getName());
      obj.printCollectionEntriesAtPath(out2,"sessionProps","Entry","sessionProps",HashMapWrapper.class.getName());

      obj.endPrintGroup();
    }

    out.endSection();
  }

  /**
   * CellSync objects are linked to cells and NodeSync objects to nodes. Each NodeSync also prints
   * its nodeSyncTask as a nested group.
   */
  private void printAllSyncDetails(IAnalysisReport out)
  {
    out.startSection("Details for all Sync objects","TAG_MAJORHEADING");

    if (debug) {
      out.printLiteral("(??? is this always a singleton or do I need to enumerate instances?");
    }

    ObjectWrapperCollection cellSyncs=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/sync/CellSync");
    ObjectWrapperCollection nodeSyncs=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/sync/NodeSync");

    out.printField("Number of instances",cellSyncs.size()+nodeSyncs.size());

    for (int i=0; i<cellSyncs.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)cellSyncs.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"CellSync",obj.getParent(),printMode,"TAG_STANDOUT");

      obj.printValueAtPath(out2,"mbeanName","mbeanName/_canonicalName");

      ObjectWrapper cellName=obj.printValueAtPath(out2,"cellName","cellName");

      if (debug) {
        out2.printLiteral("(??? is there some global epoch number that we could highlight)");
      }

      // The values of the epochs map are printed through ConfigEpochWrapper.
      obj.printCollectionEntriesAtPath(out2,"epochs","","epochs",HashMapWrapper.class.getName(),ConfigEpochWrapper.class.getName());
      obj.printReportAtPath(out2,"repository","repository",FileRepositoryWrapper.class.getName());

      try
      {
        CellSummaryInfo myCell=allSummaries.findCellSummary(cellName);

        //  There must be at most one CellSync object for the cell.
        if (myCell.cellSync!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_CellSync_object_for_this_cell");
        }

        myCell.cellSync=obj;
      }
      catch(Exception e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_update_Summary_record",e,out2);
      }

      obj.endPrintGroup();
    }

    for (int i=0; i<nodeSyncs.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)nodeSyncs.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"NodeSync",obj.getParent(),printMode,"TAG_STANDOUT");

      obj.printValueAtPath(out2,"mbeanName","mbeanName/_canonicalName");

      ObjectWrapper cellName=obj.printValueAtPath(out2,"cellName","cellName");
      ObjectWrapper nodeName=obj.printValueAtPath(out2,"nodeName","nodeName");

      obj.printValueAtPath(out2,"connected","connected");
      obj.printValueAtPath(out2,"autoSyncEnabled","autoSyncEnabled");
      obj.printValueAtPath(out2,"serverStartupSyncEnabled","serverStartupSyncEnabled");

      try
      {
        ObjectWrapper nodeSyncTask=obj.getValueAtPath("nodeSyncTask");

        // nodeSyncTask gets its own print group nested in out2, with print mode 0 and no tag. A
        // null nodeSyncTask throws here and is logged.
        IAnalysisReport out3=nodeSyncTask.startPrintGroup(out2,"nodeSyncTask",nodeSyncTask.getParent(),0,null);

        nodeSyncTask.printValueAtPath(out3,"state","state");

        if (debug) {
          nodeSyncTask.printValueAtPath(out3,"autoSyncDisabled (??? how does this relate to autoSyncEnabled in the NodeSync object)","autoSyncDisabled");
        }
        else
        {
          nodeSyncTask.printValueAtPath(out3,"autoSyncDisabled","autoSyncDisabled");
        }

        nodeSyncTask.printValueAtPath(out3,"consecutiveFailures","consecutiveFailures");
        nodeSyncTask.printValueAtPath(out3,"currentResult/result","currentResult/result");
        nodeSyncTask.printValueAtPath(out3,"currentResult/initTime","currentResult/initTime",LongTimestampWrapper.class.getName());
        nodeSyncTask.printValueAtPath(out3,"currentResult/completeTime","currentResult/completeTime",LongTimestampWrapper.class.getName());

        nodeSyncTask.printValueAtPath(out3,"nodeGlobalEpoch","nodeGlobalEpoch",ConfigEpochWrapper.class.getName());
        nodeSyncTask.printCollectionEntriesAtPath(out3,"folderEpoch","","folderEpoch",HashMapWrapper.class.getName(),ConfigEpochWrapper.class.getName());
        nodeSyncTask.printValueAtPath(out3,"folderEpochInvalid","folderEpochInvalid");

        nodeSyncTask.printReportAtPath(out3,"repository","repository",FileRepositoryWrapper.class.getName());

        nodeSyncTask.endPrintGroup();
      }
      catch(Exception e)
      {
        logExceptionMessage("nodeSyncTask",e,out2);
      }

      // The NodeSync link is made in its own try, so a failure while printing nodeSyncTask does
      // not stop it.
      try
      {
        NodeSummaryInfo myNode=allSummaries.findNodeSummary(cellName,nodeName);

        //  There must be at most one NodeSync object per node.
        if (myNode.nodeSync!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_NodeSync_object_for_this_node");
        }

        myNode.nodeSync=obj;
      }
      catch(Exception e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_update_Summary_record",e,out2);
      }

      obj.endPrintGroup();
    }

    out.endSection();
  }

  /**
   * DeploymentManager MBeans fill cell, role and node agent data, and NodeAgent MBeans fill node,
   * role and child-server data. Both find their own server by parsing the canonical mbeanName.
   */
  private void printAllCellNodeMBeanDetails(IAnalysisReport out)
  {
    out.startSection("Details for all Cell and Node MBean objects","TAG_MAJORHEADING");

    ObjectWrapperCollection deploymentManagers=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/deploymentmanager/DeploymentManager");
    ObjectWrapperCollection nodeAgents=
      ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(),"com/ibm/ws/management/nodeagent/NodeAgent");

    out.printField("Number of instances",deploymentManagers.size()+nodeAgents.size());

    for (int i=0; i<deploymentManagers.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)deploymentManagers.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"DeploymentManager",obj.getParent(),printMode,"TAG_STANDOUT");

      //  Note: lots more here. See if we should be smarter.

      ObjectWrapper mbeanName=obj.printValueAtPath(out2,"mbeanName","mbeanName/_canonicalName");
      ObjectWrapper cellName=obj.printValueAtPath(out2,"cellName","cellName");
      obj.printValueAtPath(out2,"repositoryRootURI","repositoryRootURI");
      obj.printValueAtPath(out2,"DISCOVERY_LISTENER","DISCOVERY_LISTENER");
      obj.printValueAtPath(out2,"NODEAGENT_LISTENER","NODEAGENT_LISTENER");

      // currentNodeAgents comes back as a Collection of node-name wrappers. stoppingNodeAgents
      // elements are info objects with nodeName and serverName fields.
      Collection currentNodeAgents=(Collection)obj.printCollectionEntriesAtPath(out2,"currentNodeAgents","","currentNodeAgents",SynchronizedSetWrapper.class.getName());
      Collection stoppingNodeAgents=(Collection)obj.printCollectionEntriesAtPath(out2,"stoppingNodeAgents","","stoppingNodeAgents",SynchronizedSetWrapper.class.getName(),DeploymentManagerNodeAgentInfoWrapper.class.getName());

      try
      {
        CellSummaryInfo cell=allSummaries.findCellSummary(cellName);

        //  There must be at most one DeploymentManager object for the cell.
        if (cell.deploymentManagerMBean!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_DeploymentManager_MBean_object_for_this_cell");
        }

        cell.deploymentManagerMBean=obj;

        // The deployment manager's own server record comes from parsing mbeanName with the cell,
        // node and process patterns; a name missing any of the three throws.
        ServerSummaryInfo myServer=allSummaries.findServerSummaryFromMBean(mbeanName);

        String roleDescription="DeploymentManager";

        if (myServer.roleDescription!=null && !myServer.roleDescription.equals(roleDescription))
        {
          throw new AnalyzerException("WASSystemManagement.Found_several_different_role_descriptions_for_server_{0}",new Object[]{myServer.processName});
        }

        // The role is stored after the conflict check, so a record already marked "NodeAgent"
        // keeps that role and the rest of this update is skipped.
        myServer.roleDescription=roleDescription;

        //  There can be at most one.
        if (myServer.nodeSummary.deploymentManagerSummary!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_node_agent_process_for_node_{0}",new Object[]{myServer.nodeSummary.nodeName});
        }

        // The deployment manager becomes the first server printed under its node.
        myServer.nodeSummary.deploymentManagerSummary=myServer;

        //  Mark each node listed as current.

        Iterator it=currentNodeAgents.iterator();
        while (it.hasNext())
        {
          // Each entry is used as a node name within the deployment manager's cell, and node
          // records are created as needed.
          ObjectWrapper nodeName=(ObjectWrapper)it.next();

          NodeSummaryInfo node=allSummaries.findNodeSummary(cellName,nodeName);
          node.currentInDeploymentManagerMBean=true;
        }

        //  Mark each node listed as stopping, and record its node agent server.

        it=stoppingNodeAgents.iterator();
        while (it.hasNext())
        {
          // For each stopping node, the node record is flagged and the named server becomes its
          // node agent; its role is set to "NodeAgent" without a conflict check.
          ObjectWrapper nodeInfo=(ObjectWrapper)it.next();
          ObjectWrapper nodeName=nodeInfo.getValueAtPath("nodeName");
          ObjectWrapper serverName=nodeInfo.getValueAtPath("serverName");

          NodeSummaryInfo node=allSummaries.findNodeSummary(cellName,nodeName);
          ServerSummaryInfo server=allSummaries.findServerSummary(cellName,nodeName,serverName);

          node.stoppingInDeploymentManagerMBean=true;

          //  There can be at most one.
          if (node.nodeAgentSummary!=null)
          {
            throw new AnalyzerException("WASSystemManagement.More_than_one_node_agent_process_for_node_{0}",new Object[]{nodeName});
          }

          node.nodeAgentSummary=server;
          server.roleDescription="NodeAgent";
        }
      }
      catch(Exception e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_update_Summary_record",e,out2);
      }

      obj.endPrintGroup();
    }

    for (int i=0; i<nodeAgents.size(); i++)
    {
      ObjectWrapper obj=(ObjectWrapper)nodeAgents.get(i);

      IAnalysisReport out2=obj.startPrintGroup(out,"NodeAgent",obj.getParent(),printMode,"TAG_STANDOUT");

      // The node agent's own server record is found by parsing mbeanName, as for the deployment
      // manager.
      ObjectWrapper mbeanName=obj.printValueAtPath(out2,"mbeanName","mbeanName/_canonicalName");
      ObjectWrapper cellName=obj.printValueAtPath(out2,"cellName","cellName");
      ObjectWrapper nodeName=obj.printValueAtPath(out2,"nodeName","nodeName");

      //  Note: lots more here. See if we should be smarter.
      obj.printValueAtPath(out2,"isSyncInProgress","isSyncInProgress");
      obj.printValueAtPath(out2,"isRestartingAllServers","isRestartingAllServers");
      obj.printValueAtPath(out2,"isRipple","isRipple");
      obj.printValueAtPath(out2,"isBeingCalledByRestartMethod","isBeingCalledByRestartMethod");
      obj.printValueAtPath(out2,"isBeingCalledByStopNodeMethod","isBeingCalledByStopNodeMethod");

      //  Both maps are keyed by server name, with the server pid as value.

      Map launchedChildren;
      Map adoptedChildren;

      // Both branches make the same calls and differ only in labels; the maps returned are used
      // below.
      if (debug) {
        launchedChildren=(Map)obj.printCollectionEntriesAtPath(out2,"launchedChildren (??? do we need special expansion of entries)","","launchedChildren",HashMapWrapper.class.getName());
        adoptedChildren=(Map)obj.printCollectionEntriesAtPath(out2,"adoptedChildren (??? do we need special expansion of entries)","","adoptedChildren",HashMapWrapper.class.getName());
      }
      else
      {
        launchedChildren=(Map)obj.printCollectionEntriesAtPath(out2,"launchedChildren","","launchedChildren",HashMapWrapper.class.getName());
        adoptedChildren=(Map)obj.printCollectionEntriesAtPath(out2,"adoptedChildren","","adoptedChildren",HashMapWrapper.class.getName());
      }

      obj.printCollectionEntriesAtPath(out2,"serverConnectorType","","serverConnectorType",HashMapWrapper.class.getName());

      if (debug) {
        obj.printCollectionEntriesAtPath(out2,"pidWaiterHashMap (??? do we need special expansion of entries)","","pidWaiterHashMap",HashMapWrapper.class.getName());
      }
      else
      {
        obj.printCollectionEntriesAtPath(out2,"pidWaiterHashMap","","pidWaiterHashMap",HashMapWrapper.class.getName());
      }

      try
      {
        // The MBean is linked to the node named by its own cellName and nodeName fields.
        NodeSummaryInfo node=allSummaries.findNodeSummary(cellName,nodeName);

        //  There must be at most one NodeAgent MBean per node.
        if (node.nodeAgentMBean!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_NodeAgent_MBean_object_for_this_server");
        }

        node.nodeAgentMBean=obj;

        ServerSummaryInfo myServer=allSummaries.findServerSummaryFromMBean(mbeanName);

        String roleDescription="NodeAgent";

        if (myServer.roleDescription!=null && !myServer.roleDescription.equals(roleDescription))
        {
          throw new AnalyzerException("WASSystemManagement.Found_several_different_role_descriptions_for_server_{0}",new Object[]{myServer.processName});
        }

        myServer.roleDescription=roleDescription;

        //  There can be at most one.
        if (node.nodeAgentSummary!=null)
        {
          throw new AnalyzerException("WASSystemManagement.More_than_one_node_agent_process_for_node_{0}",new Object[]{nodeName});
        }

        // If the deployment manager's stoppingNodeAgents already named a node agent for this node,
        // the check above throws, and neither this assignment nor the child maps below are
        // applied.
        node.nodeAgentSummary=myServer;

        //  There can be more than one child, and each should be updated accordingly.

        Iterator it;

        // Each launched child is flagged and given the pid from the map. The flag is set before
        // the pid check, so it stays set even when the pid conflicts.
        it=launchedChildren.entrySet().iterator();
        while (it.hasNext())
        {
          Map.Entry entry=(Map.Entry)it.next();

          ObjectWrapper serverName=(ObjectWrapper)entry.getKey();
          // Pid values are read as strings. For example, child "server1" with value "4711" sets
          // server1's serverPid to "4711" unless another source recorded a different pid.
          String serverPid=((ObjectWrapper)entry.getValue()).getStringValue();

          ServerSummaryInfo server=allSummaries.findServerSummary(cellName,nodeName,serverName);

          server.launchedByNodeAgent=true;

          if (server.serverPid!=null && !server.serverPid.equals(serverPid))
          {
            throw new AnalyzerException("WASSystemManagement.Found_several_different_pids_for_server_{0}",new Object[]{serverName.getStringValue()});
          }

          server.serverPid=serverPid;
        }

        // Adopted children go through the same steps, so a server listed in both maps must carry
        // the same pid in each.
        it=adoptedChildren.entrySet().iterator();
        while (it.hasNext())
        {
          Map.Entry entry=(Map.Entry)it.next();

          ObjectWrapper serverName=(ObjectWrapper)entry.getKey();
          String serverPid=((ObjectWrapper)entry.getValue()).getStringValue();

          ServerSummaryInfo server=allSummaries.findServerSummary(cellName,nodeName,serverName);

          server.adoptedByNodeAgent=true;

          if (server.serverPid!=null && !server.serverPid.equals(serverPid))
          {
            throw new AnalyzerException("WASSystemManagement.Found_several_different_pids_for_server_{0}",new Object[]{serverName.getStringValue()});
          }

          server.serverPid=serverPid;
        }
      }
      catch(Exception e)
      {
        logExceptionMessage("WASSystemManagement.Cannot_update_Summary_record",e,out2);
      }

      obj.endPrintGroup();
    }

    if (debug) {
      out.printLiteral("(??? need to find the Server MBean)");
    }

    out.endSection();
  }
}
