/*
 * Talks to an electronic lab notebook web API over HTTP: it lists experiments, fetches one
 * experiment's title and posts a file with a comment to that experiment's uploads. The host URI
 * and API key are static, so every instance shares them, while each instance keeps its own
 * experiment ID and title. All three requests build their address with createURI and go through
 * sendRequest, which checks the key, sends the request and turns any status outside 200–299 into
 * an HttpException. setHostURI and setApiKey must both be called before any request, or the
 * request fails before anything is sent.
 */
package com.bribemex.edelweiss.core;

import com.github.mizosoft.methanol.Methanol;
import com.github.mizosoft.methanol.MultipartBodyPublisher;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.bribemex.edelweiss.exception.HttpException;
import com.bribemex.edelweiss.gui.Message;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;

public class ELNUploader implements Serializable {
	private static final long serialVersionUID = 3658483837275916959L;
	
	/**
	 * A negative value means no experiment is chosen; createURI refuses to build an ID path while
	 * it is negative.
	 */
	private int exptID;
	private String exptTitle;
	
	private final static String authorization = "Authorization";
	private final static String experiments = "experiments/";
	private final static String uploads = "/uploads";
	
	// No need to save the host and key, should be set in program settings
	private static transient String hostURI;
	private static transient String apiKey;
	
	public ELNUploader() {
		this(-1);
	}
	
	public ELNUploader(int exptID) {
		this.exptID = exptID;
		exptTitle = "";
	}
	
	/**
	 * Returns true only for status 201; another 2xx status returns false, and a non-2xx status
	 * throws inside sendRequest.
	 */
	public boolean uploadFile(Path file, String comment) throws HttpException, FileNotFoundException {
		MultipartBodyPublisher multipartBody =
		  MultipartBodyPublisher.newBuilder()
		  .textPart("comment", comment)
		  .filePart("file", file)
		  .build();
		
		// All three flags set, so with host "h/" and ID 42 the target is
		// "h/experiments/42/uploads".
		HttpRequest request =
		  HttpRequest.newBuilder(createURI(true, true, true))
		  .header(authorization, apiKey)
		  .POST(multipartBody)
		  .build();
		
		HttpResponse<String> response = sendRequest(request);
		if (response.statusCode() == 201) {
			 return true;
		}
		else return false;
	}
	
	public String requestExperimentTitle() throws HttpException {
		HttpRequest request = HttpRequest.newBuilder(createURI(true, true, false))
			.header(authorization, apiKey)
			.GET()
			.build();
		
		HttpResponse<String> response = sendRequest(request);
		
		// The title is cached in this instance, so getExperimentTitle returns it afterwards; a
		// body without a non-null "title" key ends in the exception below.
		exptTitle = getValue("title", JsonParser.parseString(response.body()));
		if (exptTitle == null) throw new HttpException("No title returned.");
		else return exptTitle;
	}
	
	/**
	 * Fills the caller's two lists in parallel, so index i of each describes the same experiment.
	 * They are cleared only after the body proves to be a JSON array, so a failed request leaves
	 * their old contents. An entry without an "id" makes parseInt throw NumberFormatException.
	 */
	public void requestAllExperiments(ArrayList<String> titles, ArrayList<Integer> ids) throws HttpException {
		HttpRequest request = HttpRequest.newBuilder(createURI(true, false, false))
			.header(authorization, apiKey)
			.GET()
			.build();
		
		HttpResponse<String> response = sendRequest(request);
		JsonElement responseBody = JsonParser.parseString(response.body());
		
		if (!responseBody.isJsonArray()) {
			Message.log(Message.Type.ERROR, "Server response body: " + response.body());
			throw new HttpException("Expected json array response body.");
		}
		
		ids.clear();
		titles.clear();
		JsonArray experiments = responseBody.getAsJsonArray();
		for (int i=0; i<experiments.size(); i++) {
			JsonElement expt = experiments.get(i);
			ids.add(Integer.parseInt(getValue("id", expt)));
			titles.add(getValue("title", expt));
		}
	}
	
	/**
	 * Status 200 or 201 is logged verbosely, 202 to 299 is accepted with a warning, and anything
	 * else throws. For example, a 404 whose body is {"description":"x"} throws "Server response
	 * 404: x". A body that is not JSON, or has a blank description, gives just "Server response
	 * 404".
	 */
	private static HttpResponse<String> sendRequest(HttpRequest request) throws HttpException {
		if (apiKey == null || apiKey.isBlank()) {
			throw new HttpException("Please specify an API key in the settings.");
		}
		
		Message.log(Message.Type.VERBOSE, "Sending request...");
		HttpResponse<String> response;
		try {
			// Any exception raised while sending is rethrown as an HttpException carrying only its
			// message.
			response = Methanol.create().send(request, HttpResponse.BodyHandlers.ofString());
		} catch (Exception e) {
			throw new HttpException(e.getMessage());
		}
		
		int status = response.statusCode();
		if (status < 200 || status > 299) {
			Message.log(Message.Type.ERROR, "Server response status: " + status);
			Message.log(Message.Type.ERROR, "Body: " + response.body());
			String description;
			try {
				description = getValue("description", JsonParser.parseString(response.body()));
			} catch (JsonParseException e) {
				description = null;
			}
			Message.log(Message.Type.ERROR, "Description: " + description);
			if (description == null || description.isBlank()) {
				throw new HttpException("Server response " + status);
			}
			else {
				throw new HttpException("Server response " + status + ": " + description);
			}
		}
		else {
			if (status > 201) {
				Message.log(Message.Type.WARNING, "Unexpected server response status: " + status);
				Message.log(Message.Type.WARNING, "Body: " + response.body());
			}
			else {
				Message.log(Message.Type.VERBOSE, "Server response status: " + status);
			}
		}
		
		return response;
	}
	
	/**
	 * Returns null instead of throwing when the element is not an object, or the key is absent or
	 * JSON null.
	 */
	private static String getValue(String key, JsonElement element) {
		if (element == null || !element.isJsonObject()) return null;
		JsonObject obj = element.getAsJsonObject();
		if (obj == null || obj.isJsonNull()) return null;
		JsonElement value = obj.get(key);
		if (value == null || value.isJsonNull())
			return null;
		return value.getAsString();
	}
		
	/**
	 * The flags add segments in a fixed order: "experiments/", then the ID, then "/uploads". A
	 * host of one character or less is rejected, so an empty setting, stored by setHostURI as "/",
	 * also fails.
	 */
	private URI createURI(boolean exp, boolean id, boolean upld) throws HttpException {
		if (hostURI == null || hostURI.length() <= 1)  {
			throw new HttpException("Please specify a host URI in the settings.");
		}
		
		try {
			StringBuilder uri = new StringBuilder(hostURI);
			if (exp) uri.append(experiments);
			if (id) {
				if (exptID < 0) throw new HttpException("Please specfiy the experiment ID.");
				uri.append(exptID);
			}
			if (upld) uri.append(uploads);
			return new URI(uri.toString());
		} catch (URISyntaxException e) {
			Message.logError(e, "Exception while creating a URI.");
			throw new HttpException(e.getMessage());
		}
	}
	
	public String getExperimentTitle() {
		return exptTitle;
	}
	
	public void setExperimentTitle(String exptTitle) {
		this.exptTitle = exptTitle;
	}
	
	public static String getHostURI() {
		return hostURI;
	}
	
	public static void setHostURI(String hostURI) {
		// The trailing slash makes "experiments/" join as its own path segment; for example "h" is
		// stored as "h/".
		if (!hostURI.endsWith("/")) hostURI += "/"; 
		ELNUploader.hostURI = hostURI;
	}
	
	public static String getApiKey() {
		return apiKey;
	}
	
	public static void setApiKey(String authentication) {
		ELNUploader.apiKey = authentication;
	}
	
	public int getExptID() {
		return exptID;
	}
	
	public void setExptID(int exptID) {
		this.exptID = exptID;
	}
}
