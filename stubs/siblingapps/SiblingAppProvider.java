// Stands in for what the sibling apps' content providers share: rows read from a data file beside
// the provider class, and no writes.
package siblingapps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class SiblingAppProvider extends ContentProvider {

	/**
	 * The comma-separated rows of the named file, without blank and "#" comment lines.
	 */
	protected List<String[]> readRows(String name) {
		List<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				getClass().getResourceAsStream(name), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					rows.add(line.trim().split(","));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(name, e);
		}
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
