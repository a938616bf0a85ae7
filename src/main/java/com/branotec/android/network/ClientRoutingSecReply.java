/*
 * Carries a routing reply: a reply code and two flags as public fields, plus a sponsor credit that
 * can be read only through its getter. The constructor sets all four values.
 */
package com.branotec.android.network;

public class ClientRoutingSecReply {
	public int Reply;
	public boolean RoutingLine;
	public boolean WasTransformed;
	protected int sponsorCredit;
	
	public ClientRoutingSecReply(int reply, boolean isRoutingLine, boolean nationallyTransformed, int sponsorCredit) {
		this.Reply = reply;
		this.RoutingLine = isRoutingLine;
		this.WasTransformed = nationallyTransformed;
		this.sponsorCredit = sponsorCredit;
	}
	
	public int GetReply() {
		return this.Reply;
	}
	
	public int GetSponsorCredit() {
		return this.sponsorCredit;
	}
}
