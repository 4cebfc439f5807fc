#!/usr/bin/python3
# Stand-in for the camera (a device): an RTSP server at rtsp://127.0.0.1:<port>/stream_audio/h264
# (port 554 unless given) serving live H.264, 640x480 at 25 fps, of a test pattern, with SPS and
# PPS before every key frame, a key frame a second. Debian's GStreamer RTSP server; run it with
# /usr/bin/python3. It prints "camera ready" once it listens.
import sys

import gi

gi.require_version('Gst', '1.0')
gi.require_version('GstRtspServer', '1.0')
from gi.repository import GLib, Gst, GstRtspServer

Gst.init(None)
server = GstRtspServer.RTSPServer(address='127.0.0.1', service=sys.argv[1] if len(sys.argv) > 1 else '554')
factory = GstRtspServer.RTSPMediaFactory()
factory.set_launch('( videotestsrc is-live=true ! video/x-raw,width=640,height=480,framerate=25/1 '
                   '! x264enc tune=zerolatency speed-preset=ultrafast key-int-max=25 threads=1 aud=false '
                   '! video/x-h264,profile=baseline ! rtph264pay name=pay0 pt=96 config-interval=-1 )')
factory.set_shared(False)
server.get_mount_points().add_factory('/stream_audio/h264', factory)
if server.attach(None) == 0:
    sys.exit('camera: cannot listen')
print('camera ready', flush=True)
GLib.MainLoop().run()
