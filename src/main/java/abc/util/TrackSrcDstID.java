/*
 * Holds four identifiers for a source tune and track and a destination tune and track. They are
 * given to the constructor and never reassigned; the getters return them as given and toString
 * lists all four inside braces.
 */
package abc.util;

public class TrackSrcDstID {
	private String srcTuneId;
	private String srcTrackId;
	private String dstTuneId;
	private String dstTrackId;
	
	public TrackSrcDstID(String srcTuneId,String srcTrackId,String dstTuneId,String dstTrackId){
		this.srcTuneId = srcTuneId;
		this.srcTrackId = srcTrackId;
		this.dstTuneId = dstTuneId;
		this.dstTrackId = dstTrackId;
	}

	@Override
	public String toString(){
		return "{srcTuneId="+srcTuneId+", srcTrackId="+srcTrackId+", dstTuneId="+dstTuneId+", dstTrackId="+dstTrackId+"}";
	}

	/**
	 * return the srcTuneId
	 */
	public String getSrcTuneId() {
		return srcTuneId;
	}

	/**
	 * return the srcTrackId
	 */
	public String getSrcTrackId() {
		return srcTrackId;
	}

	/**
	 * return the dstTuneId
	 */
	public String getDstTuneId() {
		return dstTuneId;
	}

	/**
	 * return the dstTrackId
	 */
	public String getDstTrackId() {
		return dstTrackId;
	}
}
