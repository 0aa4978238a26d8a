/*
 * A shared list page for device, library and server folders: it builds a RecyclerView with a
 * FolderAdapter over currentFolder, and subclasses choose the start folder and may replace how
 * items load. A reload runs loadItems and then adapter.reload, so the rows show whatever list
 * loadItems left on the folder. Search filters only the rows and leaves the folder's list whole.
 * Remote folders are listed on a background task, by URL scheme, from http index pages, smb
 * shares, ftp or a UPnP ContentDirectory browse; the result is stored on its folder and shown only
 * if that folder is still current.
 */
package com.obroria.playerxtreme.presentation.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obroria.playerxtreme.model.bo.Folder;
import com.obroria.playerxtreme.model.bo.Item;
import com.obroria.playerxtreme.model.util.StorageUtils;
import com.obroria.playerxtreme.presentation.adapter.FolderAdapter;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jcifs.smb.SmbFile;
import xmw.app.playerxtreme.R;

/**
 * A page that lists the items of a folder: of the device, of the library or of a server.
 */
public abstract class BrowsableFragment extends ItemListFragment {
    /**
     * Connect and read timeout in milliseconds for http and UPnP, and the connect timeout for ftp:
     * ten seconds.
     */
    private static final int TIMEOUT = 10000;

    protected Activity activity = null;

    protected Folder rootFolder = null;

    protected Folder currentFolder = null;

    protected FolderAdapter adapter = null;

    protected SwipeRefreshLayout swipeRefresh = null;

    protected RecyclerView recyclerView = null;

    protected ProgressBar progressBar = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is kept as an Activity for dialogs, toasts and preferences; the cast throws if
        // the context is not an Activity.
        activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The start folder must exist before onCreateView, which hands currentFolder to the
        // adapter.
        setDefaultFolder();
    }

    /**
     * Sets the folder that browsing starts at.
     */
    public abstract void setDefaultFolder();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_item_list, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new FolderAdapter(activity, currentFolder);
        adapter.setCallback(this);
        recyclerView.setAdapter(adapter);
        // Swipe refresh is set up after the adapter exists, because a subclass may reload the list
        // at this point.
        setupSwipeRefresh();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // ChannelHomeFragment has no list: its pages resume themselves.
        if (adapter != null) {
            // Each resume reads the folder again from its source, so changes made while the page
            // was hidden show up.
            updateList(true);
        }
    }

    @Override
    public void refreshOnShow() {
        if (adapter != null) {
            updateList(true);
        }
    }

    @Override
    public void reloadCurrentPage() {
        // Unlike refreshOnShow this has no adapter check, so it needs onCreateView to have run.
        updateList(true);
    }

    @Override
    public void applyQuery(String query) {
        // Matching is a case-insensitive substring test over the folder's full list, so "SU"
        // matches "Sub"; each query starts from the whole list, not from the last filter.
        List<Item> found = new ArrayList<Item>();
        for (Item item : currentFolder.getItemsList()) {
            if (item.getTitle().toLowerCase().contains(query.toLowerCase())) {
                found.add(item);
            }
        }
        // Only the adapter's rows change; the folder keeps every item so that reload can restore
        // them.
        adapter.setItemsList(found);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows all the current folder's items, loaded again from their source when asked.
     */
    protected void updateList(boolean reload) {
        // loadItems replaces the folder's list first, then reload puts that list into the rows and
        // redraws, which also clears any search filter.
        if (reload) {
            loadItems();
        }
        adapter.reload();
    }

    protected void setupSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList(true);
                // The listener reloads synchronously, so the spinner can be stopped as soon as
                // updateList returns.
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    public void loadItems() {
        // When storage is unreadable, the folder keeps its previous list.
        if (StorageUtils.canReadStorage()) {
            // parseItem hands the new list to the adapter itself; the reload in updateList that
            // follows then reads the same list from the folder.
            currentFolder.parseItem(adapter, false);
        }
    }

    /**
     * Shows the folder in a FolderFragment on this page's child back stack.
     */
    public void openFolder(Folder folder) {
        // Each opened folder adds a fragment under this tag plus one back-stack entry, so popping
        // removes one folder view.
        getChildFragmentManager().beginTransaction()
                .add(R.id.child_container, FolderFragment.newInstance(folder), "LibraryBrowse")
                .addToBackStack(null)
                .commit();
    }

    /**
     * No-op by default.
     */
    public void refreshNetworkPage() {
    }

    public Fragment getCurrentPageFragment() {
        // Returns this page itself.
        return this;
    }

    /**
     * Asks for one line of text and hands it to addEntry.
     */
    protected void showEntryDialog(String title) {
        // The text field is final so that the button listener can read it when Add is tapped.
        final EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding whitespace is trimmed, so an all-space entry reaches
                        // addEntry as an empty string.
                        addEntry(input.getText().toString().trim());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * No-op here; LibraryFragment and NetworkFragment override it to check and store the entry.
     */
    protected void addEntry(String entry) {
    }

    /**
     * Lists the current folder's server path off the UI thread, then shows what it holds, or an
     * empty list and a message when the server can't be read.
     */
    protected void loadRemote() {
        // The folder is captured now, so a load that ends after the user has moved on still goes
        // to the folder it was started for.
        final Folder folder = currentFolder;
        progressBar.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, List<Item>>() {
            private Exception error;

            @Override
            protected List<Item> doInBackground(Void... params) {
                try {
                    // Any failure, including a malformed address or unparsable reply, is kept for
                    // the UI thread and becomes an empty list.
                    return listRemote(folder.getPath());
                } catch (Exception e) {
                    error = e;
                    return new ArrayList<Item>();
                }
            }

            @Override
            protected void onPostExecute(List<Item> items) {
                // The folder keeps the result even when it is no longer the one shown.
                folder.setItemsList(items);
                if (error != null) {
                    Toast.makeText(activity, "Can't open " + folder.getPath() + ": " + error.getMessage(), Toast.LENGTH_LONG).show();
                }
                // This compares identity: only when this same Folder object is still current are
                // the rows updated.
                if (folder == currentFolder) {
                    ((FolderAdapter) recyclerView.getAdapter()).setItemsList(items);
                    // Passing false skips loadItems, so the rows show the list just fetched.
                    updateList(false);
                }
            }
        }.execute();
    }

    private static List<Item> listRemote(String path) throws Exception {
        // The handler is chosen by prefix: "http" also covers https; any other path that is not
        // smb is parsed as a URI and goes to ftp when it starts with "ftp", otherwise to UPnP.
        if (path.startsWith("http")) {
            return listHttp(new URL(path));
        }
        if (path.startsWith("smb")) {
            List<Item> items = new ArrayList<Item>();
            // The path is given a trailing "/" because jcifs treats only such paths as
            // directories; child names can end in "/", which is stripped for the title.
            for (SmbFile file : new SmbFile(path.endsWith("/") ? path : path + "/").listFiles()) {
                items.add(item(file.getName().replace("/", ""), file.getPath(), file.isDirectory()));
            }
            return items;
        }
        URI uri = new URI(path);
        return path.startsWith("ftp") ? listFtp(uri) : listUpnp(uri);
    }

    /**
     * Lists the links of an index page that lead one level down: those ending in "/" are folders.
     */
    private static List<Item> listHttp(URL url) throws Exception {
        HttpURLConnection connection = open(url);
        String page = read(connection.getInputStream());
        URI base = connection.getURL().toURI().resolve("./");
        List<Item> items = new ArrayList<Item>();
        Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        while (links.find()) {
            String link = base.resolve(links.group(1)).toString();
            String name = link.startsWith(base.toString()) ? link.substring(base.toString().length()) : "";
            // Only a single path segment with an optional trailing slash passes, so deeper links
            // and links with a query or fragment are skipped; "clip%20one.mkv" passes and decodes
            // to "clip one.mkv".
            if (name.matches("[^/?#]+/?")) {
                boolean isFolder = name.endsWith("/");
                items.add(item(URLDecoder.decode(name.replace("/", ""), "UTF-8"), link, isFolder));
            }
        }
        return items;
    }

    private static List<Item> listFtp(URI uri) throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.setConnectTimeout(TIMEOUT);
        ftp.connect(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : ftp.getDefaultPort());
        try {
            // A ":" is appended so the split always yields at least two parts; limit -1 keeps
            // trailing empty parts, so no user info gives "anonymous" with an empty password, and
            // "user" alone gives an empty password.
            String[] login = ((uri.getUserInfo() == null ? "anonymous:" : uri.getUserInfo()) + ":").split(":", -1);
            if (!ftp.login(login[0], login[1])) {
                // A refused login becomes an exception that carries the server's reply, which
                // loadRemote shows in its toast.
                throw new IOException(ftp.getReplyString());
            }
            // Passive mode is set after login and before listing, so the client opens the data
            // connection.
            ftp.enterLocalPassiveMode();
            String folderPath = uri.getPath().endsWith("/") ? uri.getPath() : uri.getPath() + "/";
            List<Item> items = new ArrayList<Item>();
            for (FTPFile file : ftp.listFiles(folderPath)) {
                // "." and ".." entries are skipped so a folder does not list itself or its parent.
                if (!file.getName().equals(".") && !file.getName().equals("..")) {
                    String path = folderPath + file.getName() + (file.isDirectory() ? "/" : "");
                    // Child links keep the scheme, user info, host and port of the parent address,
                    // so a subfolder logs in the same way; folder paths end in "/".
                    items.add(item(file.getName(), new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), path, null, null).toString(), file.isDirectory()));
                }
            }
            return items;
        } finally {
            ftp.disconnect();
        }
    }

    /**
     * Browses the children of a ContentDirectory object; the folder path's fragment holds the
     * object id, 0 (the root) when there is none.
     */
    private static List<Item> listUpnp(URI uri) throws Exception {
        // The control URL is rebuilt as plain http from the address's host, port and path; the
        // fragment, which carries the object id, is not sent.
        HttpURLConnection connection = open(new URL("http", uri.getHost(), uri.getPort(), uri.getPath()));
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        connection.setRequestProperty("SOAPAction", "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"");
        // StartingIndex 0 with RequestedCount 0 asks for all children; the object id is inserted
        // into the XML as it stands.
        connection.getOutputStream().write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><ObjectID>"
                + (uri.getFragment() == null ? "0" : uri.getFragment())
                + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter><StartingIndex>0</StartingIndex>"
                + "<RequestedCount>0</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>").getBytes("UTF-8"));
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // The Result element carries the DIDL-Lite listing as escaped text, so it is parsed a
        // second time as its own document.
        String result = builder.parse(connection.getInputStream()).getElementsByTagName("Result").item(0).getTextContent();
        NodeList entries = builder.parse(new InputSource(new StringReader(result))).getDocumentElement().getChildNodes();
        List<Item> items = new ArrayList<Item>();
        for (int i = 0; i < entries.getLength(); i++) {
            if (entries.item(i) instanceof Element) {
                Element entry = (Element) entries.item(i);
                // A container becomes a folder whose link is the same control URL with the
                // container id as fragment, which a later listUpnp sends as ObjectID; any other
                // entry links to the text of its first res element.
                boolean isFolder = entry.getTagName().equals("container");
                String link = isFolder
                        ? new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), null, entry.getAttribute("id")).toString()
                        : entry.getElementsByTagName("res").item(0).getTextContent();
                // The factory is not namespace-aware by default, so the prefixed tag name
                // "dc:title" matches as written.
                items.add(item(entry.getElementsByTagName("dc:title").item(0).getTextContent(), link, isFolder));
            }
        }
        return items;
    }

    private static HttpURLConnection open(URL url) throws IOException {
        // Both timeouts are set before any connect, so a dead or silent host fails within them
        // instead of blocking.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    private static Item item(String title, String path, boolean isFolder) {
        // Folders become Folder objects so that the adapter opens them on tap; files stay plain
        // Items.
        return isFolder ? new Folder(title, path) : new Item(title, path);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reading stops when read returns -1 at end of stream.
        for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
        in.close();
        // The page is decoded as UTF-8 whatever charset the server declares.
        return out.toString("UTF-8");
    }
}
