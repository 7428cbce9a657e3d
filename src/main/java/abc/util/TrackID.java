/*
 * Holds a tune id and a track id, given to the constructor and never reassigned; the getters
 * return them and toString shows both in braces.
 */
package abc.util;

public class TrackID {
	private String tuneId;
	private String trackId;
	
	public TrackID(String tuneId,String trackId){
		this.tuneId = tuneId;
		this.trackId = trackId;
	}

	@Override
	public String toString(){
		return "{tuneId="+tuneId+", trackId="+trackId+"}";
	}
	
	/**
	 * return the tuneId
	 */
	public String getTuneId() {
		return tuneId;
	}

	/**
	 * return the trackId
	 */
	public String getTrackId() {
		return trackId;
	}
}
