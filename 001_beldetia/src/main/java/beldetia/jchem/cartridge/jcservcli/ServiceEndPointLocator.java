package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbContext;

import java.util.ArrayList;

/**
 * Reads jchem service endpoints from the JC database schema. Singleton.
 */
public class ServiceEndPointLocator {
    /**
     * Prefix of the property keys of the service endpoints.
     */
    public static final String MASTER_PROPERTY_KEY =
            "jchem.service.endPoint.url";

    /**
     * Singleton instance.
     */
    private static ServiceEndPointLocator instance;

    /**
     * Cartridge owner database schema.
     */
    private String jcartOwnerSchema;

    /**
     * List of available service end points.
     */
    private ArrayList srvEndPointCache = new ArrayList();

    /**
     * Interval for re-reading the service endpoints.
     */
    private long endPointsRefreshIval = 600000L;

    /**
     * The time of the last call.
     */
    private long lastCall = 0L;

    /**
     * Creates a locator for the cartridge owner schema.
     *
     * @throws Exception if an error occurs.
     */
    public ServiceEndPointLocator() throws Exception {
        // The owner schema is read once, when the singleton is created.
        jcartOwnerSchema = DbContext.getCartOwnerSchema();
    }

    /**
     * Reads the service endpoints configured in the cartridge database schema.
     */
    private void readServiceEndPoints() throws Exception {
        String endPoint;
        // Keys are read as jchem.service.endPoint.url.1, .2 and so on. The first missing index
        // ends the list, so a gap hides all later entries.
        for (int ix=1; ix<Integer.MAX_VALUE; ix++) {
            endPoint = readServiceEndPoint(ix);
            if (endPoint == null) {
                break;
            }
            srvEndPointCache.add(new ServiceEndPoint(endPoint));
        }
    }

    /**
     * Reads the service endpoint with the appropriate <tt>ix</tt>.
     *
     * @param ix The index of the service endpoint.
     */
    private String readServiceEndPoint(int ix) throws Exception {
        return JcMetaDataFunctions.getMasterProperty(
                jcartOwnerSchema,
                new StringBuffer().
                append(MASTER_PROPERTY_KEY).append(".").append(ix).
                toString());
    }

    /**
     * Returns the first available service endpoint to which the call should go on.
     *
     * @return The service endpoint that should be used, or null if none is available.
     * @throws Exception due to data access problems.
     */
    public ServiceEndPoint getEndPoint() throws Exception {
        long now = System.currentTimeMillis();
        // lastCall starts at 0, so the first call always reads the endpoints. lastCall is updated
        // on every call, so a re-read happens only after 600000 ms, 10 minutes, with no call in
        // between.
        if (now - lastCall >= endPointsRefreshIval) {
            readServiceEndPoints();
        }
        lastCall = now;

        ServiceEndPoint endPoint = null;
        for (int ix=0; ix<srvEndPointCache.size(); ix++) {
            endPoint = (ServiceEndPoint)srvEndPointCache.get(ix);
            // Endpoints are tried in registration order. The first one still marked available
            // wins.
            if (endPoint.isStatus()) {
                return endPoint;
            }
        }

        return null;
    }

    /**
     * Returns the first registered service endpoint so the service can be retried until
     * the service endpoints are refreshed.
     *
     * @return The first registered service endpoint.
     */
    public ServiceEndPoint fallback() {
        // The first endpoint is returned even if it is marked down. If no endpoint was registered,
        // ArrayList.get(0) throws IndexOutOfBoundsException.
        return (ServiceEndPoint)srvEndPointCache.get(0);
    }

    /**
     * Returns the singleton instance.
     */
    public static ServiceEndPointLocator getInstance() {
        // The instance is created lazily. A constructor failure becomes a RuntimeException
        // carrying only the message.
        if (instance == null) {
            try {
                instance = new ServiceEndPointLocator();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        }

        return instance;
    }
}
