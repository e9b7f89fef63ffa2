import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Queries nearby information as an app would and prints it:
 * NearbyExample cityCode category latitude longitude [radius keyword pageToken rawDataFile] ("-" for none).
 */
public class NearbyExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.out.println("usage: NearbyExample cityCode category latitude longitude [radius keyword pageToken rawDataFile]");
            return;
        }
        double radius = optional(args, 4) == null ? 1000 : Double.parseDouble(args[4]);
        String rawData = optional(args, 7) == null ? null : new String(Files.readAllBytes(Paths.get(args[7])), StandardCharsets.UTF_8);
        NearbyQueryInfo result = new NearbyAPI(args[0]).queryNearbyInfo(optional(args, 5), Double.parseDouble(args[2]),
                Double.parseDouble(args[3]), args[1], radius, optional(args, 6), 20, rawData);
        if (result == null) {
            System.out.println("no result");
            return;
        }
        for (NearbyInfo info : result.nearbyInfoList)
            System.out.println(info.name + " (" + info.latitude + ", " + info.longitude + ") " + info.info);
        if (result.nextPageToken != null)
            System.out.println("next page: " + result.nextPageToken);
    }

    // The argument at index, or null when it is missing or "-".
    static String optional(String[] args, int index) {
        return args.length > index && !args[index].equals("-") ? args[index] : null;
    }
}
