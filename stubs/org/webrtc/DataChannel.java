// Stand-in for org.webrtc.DataChannel (WebRTC's Java API). Only the type is named (PeerConnection.Observer
// .onDataChannel); the stand-in opens no data channels.
package org.webrtc;

public class DataChannel {
    DataChannel() {}
}
