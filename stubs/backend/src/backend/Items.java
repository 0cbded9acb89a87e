/*
 * STAND-IN for the app's server, items area: the replies that no data directive computes (see
 * data/README.txt, "java=Items").
 * - download_inv_file (ITEM_DETAIL_DOWNLOAD_FILE, a GET): the stored image file of the item itemuuid
 *   (table download_inv_file: itemuuid~~Base64 of the file), as raw bytes; nothing when it has none.
 * - upload_file (ITEM_DETAIL_UPLOAD_FILE, multipart): keeps the part imgfile as the item's image, so
 *   the next download returns it; answers with a line naming the file.
 * - get_rpt_voucher (ITEM_SERIAL_NUMBER): the table's rows, where the status "All" filters nothing.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Items {

    public static String answer(Backend backend, String endpoint, Map<String, String> params, Map<String, String> user) {
        String uuid = params.getOrDefault("itemuuid", "");
        List<String> images = backend.table("download_inv_file").rows;
        switch (endpoint) {
            case "download_inv_file":
                for (String row : images) {
                    if (row.startsWith(uuid + Backend.FIELD)) {
                        byte[] file = Base64.getDecoder().decode(row.substring(uuid.length() + Backend.FIELD.length()));
                        return new String(file, StandardCharsets.ISO_8859_1);
                    }
                }
                return "";
            case "upload_file":
                byte[] file = Backend.uploaded("imgfile");
                if (file == null || file.length == 0) return "No file was uploaded";
                if (!known(backend, uuid)) return "Item not found";
                images.removeIf(row -> row.startsWith(uuid + Backend.FIELD));
                images.add(uuid + Backend.FIELD + Base64.getEncoder().encodeToString(file));
                return "Uploaded " + params.get("imgfile") + " (" + file.length + " bytes)";
            default:
                Map<String, String> filters = new HashMap<>(params);
                if ("All".equals(filters.get("status"))) filters.put("status", "");
                Backend.Table table = backend.table(endpoint);
                List<String> rows = new ArrayList<>();
                for (String row : table.rows) {
                    if (Backend.matches(table, row, filters, user)) rows.add(row);
                }
                StringBuilder out = new StringBuilder();
                for (String row : Backend.page(rows, params.get("limitFr"), params.get("limitTo"))) {
                    out.append(row).append("(^|^)");
                }
                return out.toString();
        }
    }

    /** An item of the item list (field 1 is its uuid). */
    private static boolean known(Backend backend, String uuid) {
        for (String row : backend.table("get_rpt_itemlist").rows) {
            if (row.split(Backend.FIELD, -1)[1].equals(uuid)) return true;
        }
        return false;
    }
}
