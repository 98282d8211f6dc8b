/*
 * Requests method "get" of the "package" module and parses the reply's "packages" array into
 * Package objects, each with its Item list. handleData drives the parse down through
 * parsePackages, parsePackage, parseItems and parseItem, and any of them throws JSONException on a
 * missing or mistyped key. The parsed list is kept for getPackages, and the raw JSON is passed to
 * the result callback.
 */
package eu.obrarix.net.packages;

import eu.obrarix.data.Item;
import eu.obrarix.data.Package;
import eu.obrarix.exceptions.PianoDataException;
import eu.obrarix.net.Request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model class for package request.
 */
public class PackageRequest extends Request {
	private ArrayList<Package> packages;

	public PackageRequest(RequestHandler r, ChangeHandler c) {
		super(r, c);
	}

	@Override
	protected void handleData(JSONObject json) {
		// A missing key anywhere in the tree stops the whole parse and reports a single error with
		// code 5002, so packages keeps its previous value.
		try {
			JSONArray jsonPackages = json.getJSONArray("packages");
			this.packages = parsePackages(jsonPackages);
			requestHandler.onResult(json, this);
		} catch (JSONException e) {
			requestHandler.onError(new PianoDataException("Packages parsing failed", 5002),
					this);
		}
	}

	protected ArrayList<Package> parsePackages(JSONArray jsonPackages)
			throws JSONException {
		ArrayList<Package> packages = new ArrayList<Package>();
		for (int i = 0; i < jsonPackages.length(); i++) {
			packages.add(parsePackage(jsonPackages.getJSONObject(i)));
		}
		return packages;
	}

	/**
	 * Fields are read in the order id, name, approved_date, items, and the first missing one
	 * throws.
	 */
	protected Package parsePackage(JSONObject json) throws JSONException {
		Package p = new Package();
		p.setId(json.getLong("id"));
		p.setName(json.getString("name"));
		p.setApprovedDate(json.getString("approved_date"));
		JSONArray jsonItems = json.getJSONArray("items");
		p.setItems(parseItems(jsonItems));
		return p;
	}

	protected ArrayList<Item> parseItems(JSONArray jsonItems)
			throws JSONException {

		ArrayList<Item> items = new ArrayList<Item>();
		int len = jsonItems.length();
		for (int i = 0; i < len; i++) {
			items.add(parseItem(jsonItems.getJSONObject(i)));
		}
		return items;

	}

	protected Item parseItem(JSONObject json) throws JSONException {
		Item item = new Item();
		item.setId(json.getLong("id"));
		item.setName(json.getString("name"));
		item.setType(json.getString("type"));
		return item;

	}

	@Override
	protected String getModule() throws UnsupportedOperationException {
		return "package";
	}

	@Override
	protected String getMethodName() throws UnsupportedOperationException {
		return "get";
	}

	/**
	 * Returns null until a reply has been parsed successfully.
	 */
	public ArrayList<Package> getPackages() {
		return this.packages;
	}

}
