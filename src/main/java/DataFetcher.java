/*
 * A Runnable that fetches listing data and images over the network, choosing the request sequence
 * from GameConfig.mode and its sync flags. Each request goes through GameConfig.sendRequest and is
 * decoded either by the shared codec instance or by NetworkCodec's static decoder, depending on
 * GameConfig.codecType. Validated text is stored in numbered NetworkCodec text slots, and
 * queueImages then downloads the images its item records reference into a matching image slot.
 * Whether the fetch succeeds or throws, run ends by flagging data ready, clearing
 * NetworkCodec.busy and setting fetch state 1.
 */
import java.util.Vector;

public final class DataFetcher implements Runnable {
    public static int stage;
    public static int attempt;
    /**
     * Last downloaded 'ii' image for a type-1 record; secondaryImage plays the same role for
     * type-2 records.
     */
    private byte[] primaryImage = null;
    private byte[] secondaryImage = null;
    /**
     * Decoded text of each listing response; a null body is kept as the empty string.
     */
    private String listResponse;
    private String detailResponse;
    private String statusResponse;
    private String scoreResponse;
    private String rankResponse;
    private String bonusResponse;
    /**
     * Static request parameters: index 0 supplies the 'ca' category for the free-mode and image
     * requests, and index 6 the record count that queueImages parses.
     */
    public static String[] requestParams = new String[8];
    /**
     * Item ids for the free-mode per-item image requests; an empty array skips storeItems.
     */
    public static String[] itemIds;
    /**
     * One Vector per record; element 0 of each is itself a Vector whose fields queueImages reads
     * by position: 0 type, 2 'ii' id, 3 'ai' id.
     */
    public static Vector[] itemRecords;
    public static String[] cachedKeys;
    /**
     * Rebuilt for each record that has at least one image, then handed to storeImages.
     */
    private Vector pendingImages;
    /**
     * Cleared at the start of each record so an 'ai' image from an earlier record is never stored
     * with a later one.
     */
    private byte[] tertiaryImage = null;

    /**
     * At most one of four branches runs, chosen by mode and flags; an exception abandons the
     * remaining requests but still reaches the same completion steps.
     */
    public final void run() {
        try {
            // Mode 1 with forceSync set or offlineOnly clear: two requests for the default
            // category, option -1 into text slot 8 and image slot 2, then option 0 into text slot
            // 7 and image slot 1.
            if (GameConfig.mode == 1 && (GameConfig.forceSync || !GameConfig.offlineOnly)) {
                String[] params = buildParams(NetworkCodec.defaults[0], "-1");
                byte[] response;
                // codecType 1 decrypts with the shared codec instance against secureBase; any
                // other value decodes statically against plainBase, and prepareRequest is called
                // before every send.
                if (GameConfig.codecType == 1) {
                    NetworkCodec codec = GameConfig.codec;
                    GameConfig.prepareRequest();
                    // Every decode call in this class passes the empty string as second argument,
                    // and every sendRequest passes false.
                    response = codec.decryptResponse(GameConfig.sendRequest(NetworkCodec.secureBase + GameConfig.pathSuffix, params, false), "");
                } else {
                    GameConfig.prepareRequest();
                    response = NetworkCodec.decodeResponse(GameConfig.sendRequest(NetworkCodec.plainBase + GameConfig.pathSuffix, params, false), "");
                }
                byte[] body = response;
                listResponse = "";
                // A null decoded body leaves the empty string, which is then passed to validate.
                if (body != null) {
                    listResponse = new String(body, "UTF-8");
                }
                // Because this branch runs only when forceSync is set or offlineOnly is clear, the
                // flag expression passed to storeText and queueImages always evaluates to true
                // here.
                if (GameConfig.codec.validate(listResponse, false, true)) {
                    NetworkCodec.storeText(!GameConfig.reportErrors || GameConfig.forceSync || !GameConfig.offlineOnly, listResponse, 8);
                    queueImages(2, !GameConfig.reportErrors || GameConfig.forceSync || !GameConfig.offlineOnly);
                } else {
                    // A failed validation still calls storeText for slot 8, with an empty string,
                    // and skips the image fetch.
                    NetworkCodec.storeText(!GameConfig.reportErrors || GameConfig.forceSync || !GameConfig.offlineOnly, "", 8);
                }
                // Same default category with option 0, feeding text slot 7 and image slot 1.
                String[] params2 = buildParams(NetworkCodec.defaults[0], "0");
                byte[] response2;
                if (GameConfig.codecType == 1) {
                    NetworkCodec codec = GameConfig.codec;
                    GameConfig.prepareRequest();
                    response2 = codec.decryptResponse(GameConfig.sendRequest(NetworkCodec.secureBase + GameConfig.pathSuffix, params2, false), "");
                } else {
                    GameConfig.prepareRequest();
                    response2 = NetworkCodec.decodeResponse(GameConfig.sendRequest(NetworkCodec.plainBase + GameConfig.pathSuffix, params2, false), "");
                }
                byte[] body2 = response2;
                detailResponse = "";
                if (body2 != null) {
                    detailResponse = new String(body2, "UTF-8");
                }
                if (GameConfig.codec.validate(detailResponse, false, true)) {
                    NetworkCodec.storeText(!GameConfig.reportErrors || GameConfig.forceSync || !GameConfig.offlineOnly, detailResponse, 7);
                    queueImages(1, !GameConfig.reportErrors || GameConfig.forceSync || !GameConfig.offlineOnly);
                } else {
                    NetworkCodec.storeText(!GameConfig.reportErrors || GameConfig.forceSync || !GameConfig.offlineOnly, "", 7);
                }
            } else if (GameConfig.mode == 1 && GameConfig.freeMode) {
                // Category and option are both 0; this response alone is validated with true as
                // second argument, and it goes to text slot 6 and image slot 0.
                String[] params = buildParams("0", "0");
                byte[] response;
                if (GameConfig.codecType == 1) {
                    NetworkCodec codec = GameConfig.codec;
                    GameConfig.prepareRequest();
                    response = codec.decryptResponse(GameConfig.sendRequest(NetworkCodec.secureBase + GameConfig.pathSuffix, params, false), "");
                } else {
                    GameConfig.prepareRequest();
                    response = NetworkCodec.decodeResponse(GameConfig.sendRequest(NetworkCodec.plainBase + GameConfig.pathSuffix, params, false), "");
                }
                byte[] body = response;
                scoreResponse = "";
                if (body != null) {
                    scoreResponse = new String(body, "UTF-8");
                }
                if (GameConfig.codec.validate(scoreResponse, true, true)) {
                    NetworkCodec.storeText(!GameConfig.reportErrors || GameConfig.forceSync || !GameConfig.offlineOnly, scoreResponse, 6);
                    queueImages(0, !GameConfig.reportErrors || GameConfig.forceSync || !GameConfig.offlineOnly);
                } else {
                    NetworkCodec.storeText(!GameConfig.reportErrors || GameConfig.forceSync || !GameConfig.offlineOnly, "", 6);
                }
                // Collects one decoded body per item id in itemIds order; insertElementAt at index
                // i appends, since i always equals the current size, and null bodies are kept as
                // null entries.
                Vector vector = new Vector();
                for (int i = 0; i < itemIds.length; i++) {
                    // Item requests use the 'in' key with the id, the category from
                    // requestParams[0], and GameConfig.imagePath instead of pathSuffix.
                    String[] itemParams = new String[]{"cn", GameConfig.countryCode, "ca", requestParams[0], "in", itemIds[i], "w", GameConfig.imageWidth, "h", GameConfig.imageHeight};
                    byte[] itemResponse;
                    if (GameConfig.codecType == 1) {
                        NetworkCodec codec = GameConfig.codec;
                        GameConfig.prepareRequest();
                        itemResponse = codec.decryptResponse(GameConfig.sendRequest(NetworkCodec.secureBase + GameConfig.imagePath, itemParams, false), "");
                    } else {
                        GameConfig.prepareRequest();
                        itemResponse = NetworkCodec.decodeResponse(GameConfig.sendRequest(NetworkCodec.plainBase + GameConfig.imagePath, itemParams, false), "");
                    }
                    byte[] itemBody = itemResponse;
                    vector.insertElementAt(itemBody, i);
                }
                // With no item ids nothing is stored; otherwise the whole list is passed in one
                // call.
                if (itemIds.length != 0) {
                    NetworkCodec.storeItems(vector, !GameConfig.reportErrors || GameConfig.forceSync);
                }
                // The next two requests repeat the option -1 and 0 pattern with requestParams[0]
                // as category; a null requestParams throws here and jumps to the catch block.
                String[] params2 = buildParams(requestParams[0], "-1");
                byte[] response2;
                if (GameConfig.codecType == 1) {
                    NetworkCodec codec = GameConfig.codec;
                    GameConfig.prepareRequest();
                    response2 = codec.decryptResponse(GameConfig.sendRequest(NetworkCodec.secureBase + GameConfig.pathSuffix, params2, false), "");
                } else {
                    GameConfig.prepareRequest();
                    response2 = NetworkCodec.decodeResponse(GameConfig.sendRequest(NetworkCodec.plainBase + GameConfig.pathSuffix, params2, false), "");
                }
                byte[] body2 = response2;
                bonusResponse = "";
                if (body2 != null) {
                    bonusResponse = new String(body2, "UTF-8");
                }
                if (GameConfig.codec.validate(bonusResponse, false, true)) {
                    NetworkCodec.storeText(!GameConfig.reportErrors || GameConfig.forceSync || !GameConfig.offlineOnly, bonusResponse, 8);
                    queueImages(2, !GameConfig.reportErrors || GameConfig.forceSync || !GameConfig.offlineOnly);
                } else {
                    NetworkCodec.storeText(!GameConfig.reportErrors || GameConfig.forceSync || !GameConfig.offlineOnly, "", 8);
                }
                String[] params3 = buildParams(requestParams[0], "0");
                byte[] response3;
                if (GameConfig.codecType == 1) {
                    NetworkCodec codec = GameConfig.codec;
                    GameConfig.prepareRequest();
                    response3 = codec.decryptResponse(GameConfig.sendRequest(NetworkCodec.secureBase + GameConfig.pathSuffix, params3, false), "");
                } else {
                    GameConfig.prepareRequest();
                    response3 = NetworkCodec.decodeResponse(GameConfig.sendRequest(NetworkCodec.plainBase + GameConfig.pathSuffix, params3, false), "");
                }
                byte[] body3 = response3;
                rankResponse = "";
                if (body3 != null) {
                    rankResponse = new String(body3, "UTF-8");
                }
                if (GameConfig.codec.validate(rankResponse, false, true)) {
                    NetworkCodec.storeText(!GameConfig.reportErrors || GameConfig.forceSync || !GameConfig.offlineOnly, rankResponse, 7);
                    queueImages(1, !GameConfig.reportErrors || GameConfig.forceSync || !GameConfig.offlineOnly);
                } else {
                    NetworkCodec.storeText(!GameConfig.reportErrors || GameConfig.forceSync || !GameConfig.offlineOnly, "", 7);
                }
            } else if (GameConfig.mode == 1 && !GameConfig.freeMode) {
                String[] params = buildParams(NetworkCodec.defaults[0], "-1");
                byte[] response;
                if (GameConfig.codecType == 1) {
                    NetworkCodec codec = GameConfig.codec;
                    GameConfig.prepareRequest();
                    response = codec.decryptResponse(GameConfig.sendRequest(NetworkCodec.secureBase + GameConfig.pathSuffix, params, false), "");
                } else {
                    GameConfig.prepareRequest();
                    response = NetworkCodec.decodeResponse(GameConfig.sendRequest(NetworkCodec.plainBase + GameConfig.pathSuffix, params, false), "");
                }
                byte[] body = response;
                listResponse = "";
                if (body != null) {
                    listResponse = new String(body, "UTF-8");
                }
                if (GameConfig.codec.validate(listResponse, false, true)) {
                    NetworkCodec.storeText(GameConfig.reportErrors, listResponse, 8);
                    queueImages(2, GameConfig.reportErrors);
                } else {
                    NetworkCodec.storeText(GameConfig.reportErrors, "", 8);
                }
                String[] params2 = buildParams(NetworkCodec.defaults[0], "0");
                byte[] response2;
                if (GameConfig.codecType == 1) {
                    NetworkCodec codec = GameConfig.codec;
                    GameConfig.prepareRequest();
                    response2 = codec.decryptResponse(GameConfig.sendRequest(NetworkCodec.secureBase + GameConfig.pathSuffix, params2, false), "");
                } else {
                    GameConfig.prepareRequest();
                    response2 = NetworkCodec.decodeResponse(GameConfig.sendRequest(NetworkCodec.plainBase + GameConfig.pathSuffix, params2, false), "");
                }
                byte[] body2 = response2;
                detailResponse = "";
                if (body2 != null) {
                    detailResponse = new String(body2, "UTF-8");
                }
                if (GameConfig.codec.validate(detailResponse, false, true)) {
                    NetworkCodec.storeText(GameConfig.reportErrors, detailResponse, 7);
                    queueImages(1, GameConfig.reportErrors);
                } else {
                    NetworkCodec.storeText(GameConfig.reportErrors, "", 7);
                }
            } else if (GameConfig.mode == 3) {
                String[] params = buildParams(NetworkCodec.defaults[0], NetworkCodec.defaults[1]);
                byte[] response;
                if (GameConfig.codecType == 1) {
                    NetworkCodec codec = GameConfig.codec;
                    GameConfig.prepareRequest();
                    response = codec.decryptResponse(GameConfig.sendRequest(NetworkCodec.secureBase + GameConfig.pathSuffix, params, false), "");
                } else {
                    GameConfig.prepareRequest();
                    response = NetworkCodec.decodeResponse(GameConfig.sendRequest(NetworkCodec.plainBase + GameConfig.pathSuffix, params, false), "");
                }
                byte[] body = response;
                statusResponse = "";
                if (body != null) {
                    statusResponse = new String(body, "UTF-8");
                }
                if (GameConfig.codec.validate(statusResponse, false, true)) {
                    NetworkCodec.storeText(GameConfig.reportErrors, statusResponse, 9);
                    queueImages(3, GameConfig.reportErrors);
                } else {
                    NetworkCodec.storeText(GameConfig.reportErrors, "", 9);
                }
            }
            GameConfig.dataReady = true;
            // Each mode-1 completion with retryCount below 2 raises it by one and schedules a
            // retry; from 2 on, none is scheduled.
            if (GameConfig.mode == 1 && GameConfig.retryCount < 2) {
                GameConfig.retryCount++;
                NetworkCodec.scheduleRetry();
            }
            // On this normal path busy is cleared, prepareRequest is called once more after the
            // last request, and fetch state 1 is set.
            NetworkCodec.busy = false;
            GameConfig.prepareRequest();
            GameConfig.setFetchState(1);
        } catch (Exception e) {
            // Any exception, such as a parse failure in queueImages or a null static array, ends
            // the fetch here with the same three steps and the ready flag, but never schedules a
            // retry.
            GameConfig.dataReady = true;
            NetworkCodec.busy = false;
            GameConfig.prepareRequest();
            GameConfig.setFetchState(1);
        }
    }

    /**
     * Nulls the shared arrays; a later run that reads requestParams, itemIds or itemRecords then
     * throws and ends through the catch block of run.
     */
    public static void clearCache() {
        itemIds = null;
        cachedKeys = null;
        requestParams = null;
        itemRecords = null;
    }

    // Fetches the images referenced by each item record and stores them in the given slot.
    private void queueImages(int slot, boolean allowCache) throws Exception {
        // count rises only when a record actually stores images; records skipped for a '-1' id or
        // null downloads leave it unchanged.
        int count = 0;
        // Calling getClass throws NullPointerException if GameConfig.codec is null, before any
        // request is sent; the returned class is not used.
        GameConfig.codec.getClass();
        // A non-numeric value throws NumberFormatException, and a value above itemRecords.length
        // throws ArrayIndexOutOfBoundsException; both end up in the catch block of run.
        int limit = Integer.parseInt(requestParams[6]);
        for (int index = 0; index < limit; index++) {
            tertiaryImage = null;
            Vector vector = (Vector) itemRecords[index].elementAt(0);
            // The type field selects the case: 1 and 2 download images, any other value skips the
            // record.
            switch (Integer.parseInt((String) vector.elementAt(0))) {
                case 1:
                    // A type-1 record is skipped entirely when its 'ii' id is '-1', without
                    // checking the 'ai' id.
                    if (!vector.elementAt(2).equals("-1")) {
                        String[] params = new String[]{"cn", GameConfig.countryCode, "ca", requestParams[0], "ii", (String) vector.elementAt(2), "w", GameConfig.imageWidth, "h", GameConfig.imageHeight};
                        byte[] response;
                        if (GameConfig.codecType == 1) {
                            NetworkCodec codec = GameConfig.codec;
                            GameConfig.prepareRequest();
                            response = codec.decryptResponse(GameConfig.sendRequest(NetworkCodec.secureBase + GameConfig.imagePath, params, false), "");
                        } else {
                            GameConfig.prepareRequest();
                            response = NetworkCodec.decodeResponse(GameConfig.sendRequest(NetworkCodec.plainBase + GameConfig.imagePath, params, false), "");
                        }
                        primaryImage = response;
                        // The optional 'ai' image is fetched only when element 3 is not '-1';
                        // otherwise tertiaryImage stays null from the reset above.
                        if (!vector.elementAt(3).equals("-1")) {
                            String[] params2 = new String[]{"cn", GameConfig.countryCode, "ca", requestParams[0], "ai", (String) vector.elementAt(3), "w", GameConfig.imageWidth, "h", GameConfig.imageHeight};
                            byte[] response2;
                            if (GameConfig.codecType == 1) {
                                NetworkCodec codec = GameConfig.codec;
                                GameConfig.prepareRequest();
                                response2 = codec.decryptResponse(GameConfig.sendRequest(NetworkCodec.secureBase + GameConfig.imagePath, params2, false), "");
                            } else {
                                GameConfig.prepareRequest();
                                response2 = NetworkCodec.decodeResponse(GameConfig.sendRequest(NetworkCodec.plainBase + GameConfig.imagePath, params2, false), "");
                            }
                            tertiaryImage = response2;
                        }
                        // Both downloads null means nothing to store, and count is not advanced.
                        if (primaryImage == null && tertiaryImage == null) {
                            break;
                        }
                        // The list holds the 'ii' image first, then the 'ai' image, each only if
                        // non-null; for example, ii null and ai present gives a one-element list.
                        pendingImages = new Vector();
                        if (primaryImage != null) {
                            pendingImages.addElement(primaryImage);
                        }
                        if (tertiaryImage != null) {
                            pendingImages.addElement(tertiaryImage);
                        }
                        // Only the first record that stores images passes true to storeImages;
                        // every later record passes false.
                        if (count++ == 0) {
                            NetworkCodec.storeImages(allowCache, slot, true, pendingImages);
                            break;
                        } else {
                            NetworkCodec.storeImages(allowCache, slot, false, pendingImages);
                            break;
                        }
                    } else {
                        break;
                    }
                case 2:
                    // Type 2 always requests the 'ii' image, even when its id is '-1', unlike type
                    // 1.
                    String[] params = new String[]{"cn", GameConfig.countryCode, "ca", requestParams[0], "ii", (String) vector.elementAt(2), "w", GameConfig.imageWidth, "h", GameConfig.imageHeight};
                    byte[] response;
                    if (GameConfig.codecType == 1) {
                        NetworkCodec codec = GameConfig.codec;
                        GameConfig.prepareRequest();
                        response = codec.decryptResponse(GameConfig.sendRequest(NetworkCodec.secureBase + GameConfig.imagePath, params, false), "");
                    } else {
                        GameConfig.prepareRequest();
                        response = NetworkCodec.decodeResponse(GameConfig.sendRequest(NetworkCodec.plainBase + GameConfig.imagePath, params, false), "");
                    }
                    // Kept in secondaryImage rather than primaryImage; otherwise handled like type
                    // 1.
                    secondaryImage = response;
                    if (!vector.elementAt(3).equals("-1")) {
                        String[] params2 = new String[]{"cn", GameConfig.countryCode, "ca", requestParams[0], "ai", (String) vector.elementAt(3), "w", GameConfig.imageWidth, "h", GameConfig.imageHeight};
                        byte[] response2;
                        if (GameConfig.codecType == 1) {
                            NetworkCodec codec = GameConfig.codec;
                            GameConfig.prepareRequest();
                            response2 = codec.decryptResponse(GameConfig.sendRequest(NetworkCodec.secureBase + GameConfig.imagePath, params2, false), "");
                        } else {
                            GameConfig.prepareRequest();
                            response2 = NetworkCodec.decodeResponse(GameConfig.sendRequest(NetworkCodec.plainBase + GameConfig.imagePath, params2, false), "");
                        }
                        tertiaryImage = response2;
                    }
                    if (secondaryImage == null && tertiaryImage == null) {
                        break;
                    }
                    pendingImages = new Vector();
                    if (secondaryImage != null) {
                        pendingImages.addElement(secondaryImage);
                    }
                    if (tertiaryImage != null) {
                        pendingImages.addElement(tertiaryImage);
                    }
                    // Example: records of type 1 with ii '-1', then type 2, then type 1, where
                    // both later ones download an image, give one skip, then storeImages with
                    // true, then with false.
                    if (count++ == 0) {
                        NetworkCodec.storeImages(allowCache, slot, true, pendingImages);
                        break;
                    } else {
                        NetworkCodec.storeImages(allowCache, slot, false, pendingImages);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    // Common query parameters for a listing request.
    private static String[] buildParams(String categoryId, String optionId) {
        // Returns 16 strings as eight key/value pairs in fixed order: cn, s, ca, oi, v, w, h, ci;
        // only ca and oi vary with the arguments, and v is always the string 18972.
        return new String[]{"cn", GameConfig.countryCode, "s", NetworkCodec.sourceIds[0], "ca", categoryId, "oi", optionId, "v", "18972", "w", GameConfig.imageWidth, "h", GameConfig.imageHeight, "ci", GameConfig.clientInfo};
    }
}
