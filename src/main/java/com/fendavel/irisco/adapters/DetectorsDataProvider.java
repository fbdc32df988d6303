/*
 * Builds the sticky-header list data for either a detectors screen or a cameras screen, reading
 * everything from the RGSystem singleton. On the detectors path, headers come from the system's
 * partitions, keyed by partition id, and items are each partition's zones tagged with that id;
 * with no partitions, all zones are listed with header id -1. On the camera path, two fixed
 * headers with ids 0 and 1 group the IP cameras and the zones that carry a PIR camera, optionally
 * filtered by a lowercase search term, and a volatile cancel flag lets another thread stop that
 * filtering early. loadByPartition narrows an already built provider into a new provider holding
 * one header and its items. Show flags and the search term only take effect on the next createData
 * call.
 */
package com.fendavel.irisco.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.cloud.model.Partition;
import com.fendavel.irisco.cloud.model.Zone;
import com.fendavel.irisco.model.DetectorHeaderViewModel;
import com.fendavel.irisco.model.DetectorItemViewModel;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ConstantsRisco;

import java.util.ArrayList;
import java.util.HashMap;

import riscorecyclerview.stickyheaders.adapters.StickyHeadersDataProviderBase;

/**
 * Headers and items are stored through the base class's setHeaders and setItems, and items point
 * at their header by header id.
 */
public class DetectorsDataProvider
        extends
        StickyHeadersDataProviderBase<DetectorItemViewModel, DetectorHeaderViewModel> {

    private RGSystem system;
    private boolean shouldShowIpCameras;
    private boolean shouldShowPirCameras;
    /**
     * Label given to the IP camera header and items; a single space until createHeaders reads the
     * string resource, and it keeps its previous value when no activity is available.
     */
    private String ipCamerasLabel;
    private String pirCamerasLabel;
    /**
     * Maps a header's 0-based position in partition order to its partition id, rebuilt by every
     * createHeaders call; loadByPartition uses it to turn a 1-based partition choice into a header
     * key.
     */
    private HashMap<Integer, Integer> mHashMapPositionHeaderIds;
    /**
     * Chooses the camera path over the detectors path in both createHeaders and createItems.
     */
    private boolean isCameraScreen;
    /**
     * Held in lowercase by setSearchTerm, so comparing it against lowercased names makes matching
     * case-insensitive; null or empty means no filtering.
     */
    private String searchTerm;
    /**
     * Volatile so that a write from another thread is seen by the camera loops, which then return
     * what they have gathered so far; it is only checked while a non-empty search term is set.
     */
    private volatile boolean cancelSearch;

    /**
     * Both show flags start true, both labels start as a single space, and the position map starts
     * empty; instances are made only by the getInstance factories.
     */
    private DetectorsDataProvider() {
        shouldShowIpCameras = true;
        shouldShowPirCameras = true;
        ipCamerasLabel = " ";
        pirCamerasLabel = " ";
        mHashMapPositionHeaderIds = new HashMap<>();
    }

    /**
     * Wraps ready-made headers and items without reading the system again. The new provider has
     * default show flags, no search term and an empty position map.
     */
    private static DetectorsDataProvider getInstance(
            SparseArray<DetectorHeaderViewModel> headers, ArrayList<DetectorItemViewModel> items, boolean isApparatusActivity) {

        DetectorsDataProvider dp = new DetectorsDataProvider();
        dp.system = RGSystem.getInstance();
        dp.isCameraScreen = isApparatusActivity;
        dp.setHeaders(headers);
        dp.setItems(items);

        return dp;

    }

    /**
     * Builds headers and items at once, so flags or a search term set afterwards need another
     * createData call to apply.
     */
    public static DetectorsDataProvider getInstance(boolean isApparatusActivity) {


        DetectorsDataProvider dp = new DetectorsDataProvider();
        dp.system = RGSystem.getInstance();
        dp.isCameraScreen = isApparatusActivity;
        dp.createData();

        return dp;

    }

    /**
     * Headers must be built first, because createHeaders loads the camera labels that createItems
     * copies into each camera item; in the other order, camera items would carry the previous
     * labels.
     */
    public void createData() {

        setHeaders(createHeaders());
        setItems(createItems());
    }


    /**
     * Returns a new provider and leaves this one unchanged. A partitionId of 0 reuses all current
     * headers and items; otherwise it is a 1-based position, e.g. 2 becomes position 1, which the
     * position map turns into the second partition's id, say 7, giving header 7 and the items
     * whose header id is 7. An out-of-range value yields an empty provider.
     */
    public DetectorsDataProvider loadByPartition(int partitionId) {

        ArrayList<DetectorItemViewModel> items = new ArrayList<DetectorItemViewModel>();
        SparseArray<DetectorHeaderViewModel> headers = new SparseArray<DetectorHeaderViewModel>();

        if (partitionId == 0) {
            items = getItems();
            headers = getHeaders();
        } else {
            int position = partitionId - 1;
            if (position >= 0 && position < getHeaders().size()) {
                // With no map entry, the position itself is used as the header key, as on the
                // camera screen, where headers are keyed 0 and 1 and the map stays empty; there,
                // partitionId 2 selects header 1.
                int headerId = position;
                if (mHashMapPositionHeaderIds != null) {
                    Integer header_id = mHashMapPositionHeaderIds
                            .get(position);
                    if (header_id != null)
                        headerId = header_id;

                }

                DetectorHeaderViewModel header = getHeaders().get(
                        headerId);
                // SparseArray.get returns null for an absent key, in which case the new provider
                // is empty.
                if (header != null) {
                    headers.put(header.getId(), header);
                    items.addAll(selectPartitionDetectors(header.getId()));
                }
            }
        }

        return DetectorsDataProvider.getInstance(headers,
                items, isCameraScreen);
    }

    /**
     * Returns an empty list when there is no system. With partitions, items come partition by
     * partition in the system's order, so a zone reported in two partitions is listed twice; the
     * camera screen ignores partitions in both branches.
     */
    public ArrayList<DetectorItemViewModel> createItems() {

        ArrayList<DetectorItemViewModel> items = new ArrayList<DetectorItemViewModel>();

        if (system == null)
            return items;

        if (system.getArrayPartitions() != null && system.getArrayPartitions().size() != 0) {


            if (isCameraScreen) {

                items.addAll(getCamerasWithHeader());


            } else {

                for (Partition p : system.getArrayPartitions()) {

                    items.addAll(getPartitionDetectors(p.getId()));
                }

            }

        } else {

            if (isCameraScreen) {

                items.addAll(getCamerasWithHeader());

            } else {

                // Without partitions, zones carry header id -1, and no header is created to match
                // them.
                items.addAll(getDetectors());

            }

        }


        return items;
    }

    /**
     * Rebuilds the position map on each call, so it always matches the headers returned.
     */
    private SparseArray<DetectorHeaderViewModel> createHeaders() {

        SparseArray<DetectorHeaderViewModel> headers = new SparseArray<DetectorHeaderViewModel>();
        mHashMapPositionHeaderIds = new HashMap<>();
        int position = 0;


        // detectors screen
        if (!isCameraScreen) {


            // Returning here leaves the headers and the position map empty.
            if (system == null || system.getArrayPartitions() == null
                    || system.getArrayPartitions().size() == 0)
                return headers;

            for (Partition p : system.getArrayPartitions()) {

                String name = system.getPartitionName(p.getId());

                // A null name becomes an empty string so that trim cannot throw.
                if (name == null)
                    name = "";

                name = name.trim();

                DetectorHeaderViewModel header = new DetectorHeaderViewModel(p.getId(), name);
                headers.put(p.getId(), header);
                // Records partition order, e.g. the third partition in the list with id 12 is
                // stored as 2 mapped to 12.
                mHashMapPositionHeaderIds.put(position, p.getId());

                position++;
            }

            // camera screen
        } else {

            // Labels are refreshed only when an activity is available; otherwise the previous
            // values, initially a single space, stay in use.
            Activity activity = ConstantsRisco.getActivity();

            if (activity != null) {

                ipCamerasLabel = activity.getResources().getString(R.string.ip_camera);
                pirCamerasLabel = activity.getResources().getString(R.string.pir_camera);

            }

            // Ids 0 and 1 are the same header ids that getCamerasWithHeader puts on IP and PIR
            // camera items.
            DetectorHeaderViewModel ipHeader = new DetectorHeaderViewModel(0, ipCamerasLabel);
            DetectorHeaderViewModel pirHeader = new DetectorHeaderViewModel(1, pirCamerasLabel);

            headers.put(0, ipHeader);
            headers.put(1, pirHeader);

        }


        return headers;


    }

    /**
     * Same selection and filtering as getCamerasWithHeader, but the items carry header id -1 and
     * no label.
     */
    private ArrayList<DetectorItemViewModel> getCameras() {

        ArrayList<DetectorItemViewModel> allItems = new ArrayList<DetectorItemViewModel>();

        if (system.getArrayIpCameras() != null && shouldShowIpCameras) {

            ArrayList<IpCamera> ipArray = system.getArrayIpCameras();

            int ipCount = ipArray.size();

            for (int i = 0; i < ipCount; i++) {

                IpCamera ipCamera = ipArray.get(i);

                // With a term set, only cameras whose lowercased name contains it are kept, unless
                // a cancel stops the loop.
                if (!TextUtils.isEmpty(searchTerm)) {

                    if (!cancelSearch) {

                        if (ipCamera.getName().toLowerCase().contains(searchTerm)) {
                            allItems.add(new DetectorItemViewModel(-1, ipCamera, true, true));

                        }

                    } else {
                        // Returning here also skips the PIR pass, so a cancelled search yields
                        // only the IP matches collected so far.
                        return allItems;
                    }
                } else {
                    allItems.add(new DetectorItemViewModel(-1, ipCamera, true, true));

                }


            }


        }

        if (system.getArrayZones() != null && shouldShowPirCameras) {

            ArrayList<com.fendavel.irisco.cloud.model.Zone> pirArray = system.getArrayZones();

            int zonesCount = pirArray.size();

            for (int i = 0; i < zonesCount; i++) {

                com.fendavel.irisco.cloud.model.Zone pirCameraZone = pirArray.get(i);

                // Only zones with a PIR camera are listed; other zones are skipped without being
                // checked against the search term.
                if (pirCameraZone.getPirCam() != null) {

                    if (!TextUtils.isEmpty(searchTerm)) {

                        if (!cancelSearch) {

                            if (pirCameraZone.getZoneName().toLowerCase().contains(searchTerm)) {

                                allItems.add(new DetectorItemViewModel(-1, pirCameraZone, false, true));

                            }
                        } else {
                            return allItems;
                        }

                    } else {

                        allItems.add(new DetectorItemViewModel(-1, pirCameraZone, false, true));

                    }

                }

            }

        }

        return allItems;
    }

    /**
     * Creates the array load of ip cams and pir cams
     */
    private ArrayList<DetectorItemViewModel> getCamerasWithHeader() {

        ArrayList<DetectorItemViewModel> allItems = new ArrayList<DetectorItemViewModel>();

        if (system.getArrayIpCameras() != null && shouldShowIpCameras) {

            ArrayList<IpCamera> ipArray = system.getArrayIpCameras();

            int ipCount = ipArray.size();

            for (int i = 0; i < ipCount; i++) {

                IpCamera ipCam = ipArray.get(i);

                // With a non-empty term, each IP camera whose lowercased name contains it is added
                // under header 0.
                if (!TextUtils.isEmpty(searchTerm)) {

                    if (!cancelSearch) {

                        if (ipCam.getName().toLowerCase().contains(searchTerm)) {

                            allItems.add(new DetectorItemViewModel(ipCamerasLabel, 0, ipCam, true, true));

                        }

                    } else {
                        // Returning here skips the PIR loop entirely, so the caller gets a partial
                        // list.
                        return allItems;
                    }

                } else {

                    allItems.add(new DetectorItemViewModel(ipCamerasLabel, 0, ipCam, true, true));

                }


            }

        }

        if (system.getArrayZones() != null && shouldShowPirCameras) {

            ArrayList<com.fendavel.irisco.cloud.model.Zone> pirArray = system.getArrayZones();

            int zonesCount = pirArray.size();

            for (int i = 0; i < zonesCount; i++) {

                com.fendavel.irisco.cloud.model.Zone pirCameraZone = pirArray.get(i);

                if (pirCameraZone.getPirCam() != null) {

                    if (!TextUtils.isEmpty(searchTerm)) {

                        if (!cancelSearch) {

                            // PIR zones are matched on their lowercased zone name and filed under
                            // header 1.
                            if (pirCameraZone.getZoneName().toLowerCase().contains(searchTerm))
                                allItems.add(new DetectorItemViewModel(pirCamerasLabel, 1, pirCameraZone, false, true));

                        } else {
                            return allItems;
                        }
                    } else {
                        allItems.add(new DetectorItemViewModel(pirCamerasLabel, 1, pirCameraZone, false, true));

                    }

                }

            }

        }

        return allItems;

    }

    /**
     * Lists the IP cameras and PIR zones that the system places in one partition, labelled with
     * the trimmed partition name; unlike the other camera lists, it ignores the show flags and the
     * search term.
     */
    private ArrayList<DetectorItemViewModel> getPartitionCameras(int partitionId) {

        ArrayList<DetectorItemViewModel> items = new ArrayList<DetectorItemViewModel>();

        if (system.getArrayIpCameras() != null) {

            ArrayList<IpCamera> ipArray = system.getArrayIpCameras();

            int ipCount = ipArray.size();

            for (int i = 0; i < ipCount; i++) {

                IpCamera ipCamera = ipArray.get(i);

                if (system.isCameraInPartition(ipCamera, partitionId)) {

                    // A null partition name is passed on untrimmed as the item label.
                    String name = system.getPartitionName(partitionId);

                    if (name != null)
                        name = name.trim();

                    items.add(new DetectorItemViewModel(name, partitionId,
                            ipCamera, true, true));

                }

            }

        }

        if (system.getArrayZones() != null) {

            ArrayList<com.fendavel.irisco.cloud.model.Zone> pirArray = system
                    .getArrayZones();

            int pirCount = pirArray.size();

            for (int i = 0; i < pirCount; i++) {

                com.fendavel.irisco.cloud.model.Zone pirCamera = pirArray.get(i);

                if (pirCamera.getPirCam() == null)
                    continue;

                if (!system.isZoneInPartition(pirCamera, partitionId)) {
                    continue;
                }

                String name = system.getPartitionName(partitionId);

                if (name != null)
                    name = name.trim();


                items.add(new DetectorItemViewModel(name, partitionId, pirCamera,
                        false, true));

            }

        }

        return items;
    }

    /**
     * Creates the array load of detectors for main screen
     */
    private ArrayList<DetectorItemViewModel> getDetectors() {

        ArrayList<DetectorItemViewModel> items = new ArrayList<DetectorItemViewModel>();

        if (system.getArrayZones() != null) {

            ArrayList<Zone> detectors = system
                    .getArrayZones();

            int count = detectors.size();

            for (int i = 0; i < count; i++) {

                Zone detector = detectors.get(i);

                // Header id -1 puts these zones under no header; the two flags are the same pair
                // getPartitionDetectors passes for zones.
                items.add(new DetectorItemViewModel(-1, detector, false, false));

            }
        }

        return items;
    }

    /**
     * Keeps the system's zone order and labels each zone with its partition's trimmed name.
     */
    private ArrayList<DetectorItemViewModel> getPartitionDetectors(
            int partitionId) {

        ArrayList<DetectorItemViewModel> items = new ArrayList<DetectorItemViewModel>();

        if (system.getArrayZones() != null) {

            ArrayList<Zone> detectors = system
                    .getArrayZones();

            int count = detectors.size();

            for (int i = 0; i < count; i++) {

                Zone detector = detectors.get(i);

                if (system.isZoneInPartition(detector, partitionId)) {

                    system.getPartition(partitionId);

                    // The name is looked up again for every matching zone; a null name is passed
                    // through as is.
                    String name = system.getPartitionName(partitionId);
                    if (name != null)
                        name = name.trim();

                    items.add(new DetectorItemViewModel(name, partitionId,
                            detector, false, false));

                }
            }
        }

        return items;
    }

    /**
     * Filters this provider's current items by header id, keeping their order, so it only finds
     * items after createData or the wrapping factory has filled them.
     */
    private ArrayList<DetectorItemViewModel> selectPartitionDetectors(
            int partitionId) {

        ArrayList<DetectorItemViewModel> detectors = new ArrayList<DetectorItemViewModel>();

        ArrayList<DetectorItemViewModel> items = getItems();

        for (DetectorItemViewModel item : items) {

            if (item.getHeaderId() == partitionId) {

                detectors.add(item);
            }
        }

        return detectors;
    }

    /**
     * Read only during item building, so a change applies on the next createData call.
     */
    public void setShouldShowIpCameras(boolean shouldShowIpCameras) {
        this.shouldShowIpCameras = shouldShowIpCameras;
    }

    public void setShouldShowPirCameras(boolean shouldShowPirCameras) {
        this.shouldShowPirCameras = shouldShowPirCameras;
    }

    /**
     * The term is lowercased once here instead of on every comparison; null or an empty string
     * turns filtering off.
     */
    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;

        if (searchTerm != null) {
            this.searchTerm = this.searchTerm.toLowerCase();

        }
    }

    /**
     * Stays as set until changed, so while it is true, any rebuild with a search term set returns
     * no cameras.
     */
    public void setCancelSearch(boolean cancelSearch) {
        this.cancelSearch = cancelSearch;
    }
}
