#!/usr/bin/env python3
"""Stand-in for the ring's daemon and for the ring itself (30 LEDs, a buzzer, a blue and a black button).

On the robot the daemon commands the ring over Bluetooth through a USB key; neither can be had here.
This serves the same XML-RPC calls on 127.0.0.1:7937, keeps what it is told and logs every call.
press_button("blue" | "black" | "both") stands in for one press of the ring's button(s).
"""
import os
import signal
import sys
import time
import xml.etree.ElementTree as ElementTree
from xmlrpc.server import SimpleXMLRPCServer

PID_FILE = "/tmp/uring_daemon_pid"
CONFIG_FILE = "/root/uring_daemon_cfg.xml"
SCRIPT_FILE = "/root/uring_custom_button_script.script"
LOG_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "uring_daemon.log")

# [1..6] the ring's MAC, [7] and [8] the signal levels of the USB key and of the ring, [9] and [10] the firmware
MAC = [0, 26, 125, 218, 113, 19]
SIGNAL_LEVELS = [200, 190]
FIRMWARE = [2, 5]

log_lines = []
ring = {"paired": True, "enabled": True, "leds_mode": None, "buzzer_mode": None,
        "leds_test_flag": [0, 0], "buzzer_test_flag": [0, 0], "teach_mode": False}
pressed = set()


def log(text):
    line = time.strftime("%Y-%m-%d %H:%M:%S ") + text
    log_lines.append(line)
    print(line, flush=True)


def get_daemon_state():
    return 0  # the stand-in's USB key is always there


def get_bluetooth_infos():
    return [0 if ring["paired"] else 3] + MAC + SIGNAL_LEVELS + FIRMWARE


def set_unpair_request():
    ring["paired"] = False
    return 0


def export_logs():
    with open(LOG_FILE, "w") as out:
        out.write("\n".join(log_lines) + "\n")
    return 0


def disable_daemon():
    ring["enabled"] = False
    return 0


def set_leds_mode(mode, direction, flash, speed, trail, red, green, blue, leds, duration):
    ring["leds_mode"] = [mode, direction, flash, speed, trail, red, green, blue, leds, duration]
    return 0


def set_buzzer_mode(on, pitch, duty_cycle, on_time, frequency):
    ring["buzzer_mode"] = [on, pitch, duty_cycle, on_time, frequency]
    return 0


def set_leds_test_flag(flag, mode):
    ring["leds_test_flag"] = [flag, mode]
    return 0


def set_buzzer_test_flag(flag, buzzer):
    ring["buzzer_test_flag"] = [flag, buzzer]
    return 0


def button_pressed(name):
    if name in pressed:
        pressed.discard(name)
        return 1
    return 0


def get_blue_btn_pressed():
    return button_pressed("blue")


def get_black_btn_pressed():
    return button_pressed("black")


def get_both_btns_pressed():
    return button_pressed("both")


def set_teach_mode_on():
    ring["teach_mode"] = True
    return 0


def set_teach_mode_off():
    ring["teach_mode"] = False
    return 0


def press_button(name):
    if name not in ("blue", "black", "both"):
        raise ValueError("no button " + repr(name) + ": blue, black or both")
    pressed.add(name)
    return 0


def logged(function):
    def call(*args):
        result = function(*args)
        log("%s%s -> %s" % (function.__name__, args if len(args) != 1 else "(%r)" % (args[0],), result))
        return result
    call.__name__ = function.__name__
    return call


def read_settings():
    if os.path.exists(CONFIG_FILE):
        for mode in ElementTree.parse(CONFIG_FILE).getroot().iter("safety_mode"):
            log("safety mode %(mode_index)s: r=%(r)s g=%(g)s b=%(b)s blink=%(blink)s buzzer=%(buzzer)s" % mode.attrib)
    if os.path.exists(SCRIPT_FILE):
        with open(SCRIPT_FILE) as script:
            for line in script.read().splitlines():
                log("custom button script: " + line)


def stop(signum, frame):
    sys.exit(0)


def main():
    signal.signal(signal.SIGTERM, stop)
    with open(PID_FILE, "w") as pid:
        pid.write(str(os.getpid()))
    try:
        log("started, pid %d" % os.getpid())
        read_settings()
        server = SimpleXMLRPCServer(("127.0.0.1", 7937), logRequests=False, allow_none=True)
        for function in (get_daemon_state, get_bluetooth_infos, set_unpair_request, export_logs, disable_daemon,
                         set_leds_mode, set_buzzer_mode, set_leds_test_flag, set_buzzer_test_flag,
                         get_blue_btn_pressed, get_black_btn_pressed, get_both_btns_pressed,
                         set_teach_mode_on, set_teach_mode_off, press_button):
            server.register_function(logged(function))
        server.serve_forever()
    finally:
        os.remove(PID_FILE)
        log("stopped")


if __name__ == "__main__":
    main()
