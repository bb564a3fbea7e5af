#!/bin/sh
# Puts the device's stand-ins in place, as root; safe to run again: /system/bin/ls and
# /system/bin/chmod (copies of stubs/ls and stubs/chmod), and /sdcard as a link to the storage
# folder /mnt/sdcard when /sdcard does not exist yet.
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p /system/bin /mnt/sdcard
install -m 755 "$here/ls" "$here/chmod" /system/bin/
[ -e /sdcard ] || ln -s /mnt/sdcard /sdcard
