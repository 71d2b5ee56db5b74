#!/usr/bin/env bash
# Installs the Debian packages the build needs: aapt, Android's framework resources, OpenCV 4.6.
set -e
if [ "$(id -u)" = 0 ]; then SUDO=; else SUDO=sudo; fi
$SUDO apt-get update
DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y --no-install-recommends \
	aapt android-framework-res libopencv-java libopencv-dev opencv-data g++ pkg-config maven
