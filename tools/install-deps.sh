#!/usr/bin/env bash
# Installs the Debian packages that the build needs and the machine lacks (aapt, the framework
# resources it links against, unzip).
set -euo pipefail
packages=(aapt android-framework-res unzip)
if ! dpkg -s "${packages[@]}" > /dev/null 2>&1; then
    sudo=$([ "$(id -u)" = 0 ] || echo sudo)
    $sudo apt-get update -q
    $sudo apt-get install -y -q "${packages[@]}"
fi
