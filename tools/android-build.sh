#!/usr/bin/env bash
# The Android steps that Maven has no plugin for, run by pom.xml at generate-sources:
# unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes,
# links src/main/res and their res/ through Debian's aapt into R (the app, chat and each library
# package) and the resource apk that Robolectric loads, and writes BuildConfig for the app and chat.
# Usage: tools/android-build.sh FLAVOR FRAMEWORK_RES_APK
set -euo pipefail
flavor="$1"
framework="$2"
t=target
gen="$t/generated-sources/android"
rm -rf "$t/aar/unpacked" "$gen"
mkdir -p "$t/aar/unpacked" "$gen" "$t/classes" "$t/test-classes/com/android/tools"

res=(-S src/main/res)
packages=(com.lanrovik.kaitomm.chat)
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    [ -e "$aar" ] || continue
    dir="$t/aar/unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    case "$aar" in
        "$t"/aar/main/*) [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d "$t/classes" ;;
        *) [ ! -f "$dir/classes.jar" ] || cp "$dir/classes.jar" "$t/aar/test-classes.jar" ;;
    esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt refuses <id name="..."/> in values; the same id as an item links.
        { grep -rl "<id name=" "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$t/resources.ap_"

# Each host setting defaults to the address that the code names; a system property of the same
# name points it elsewhere (tests and the start: the stub servers on this machine).
mkdir -p "$gen/com/lanrovik/kaitomm/care" "$gen/com/lanrovik/kaitomm/chat"
cat > "$gen/com/lanrovik/kaitomm/care/BuildConfig.java" <<EOF
package com.lanrovik.kaitomm.care;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.lanrovik.kaitomm.care";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "$flavor";
    public static final int VERSION_CODE = 200;
    public static final String VERSION_NAME = "2.0.0";
    public static final String CARE_HOST = System.getProperty("kaitomm.host", "https://robot-service.example");
    public static final String SIGNALLING_HOST = System.getProperty("kaitomm.signalling.host", "https://signalling.example");
}
EOF
cat > "$gen/com/lanrovik/kaitomm/chat/BuildConfig.java" <<EOF
package com.lanrovik.kaitomm.chat;

public final class BuildConfig {
    public static final String CHAT_HOST = System.getProperty("kaitomm.chat.host", "https://chat.service.example");
    public static final String ROBOT_HOST = System.getProperty("kaitomm.robot.host", "https://robot.service.example");
    public static final String LIVE_CHAT_HOST = System.getProperty("kaitomm.live.host", "wss://live-service.example/websocket");
    public static final String CHAT_FILE_HOST = System.getProperty("kaitomm.chat.file.host", "https://chat-server.example");
    public static final String CHAT_AVATAR_HOST = System.getProperty("kaitomm.chat.avatar.host", "https://chat.example");
}
EOF
javac -nowarn -encoding UTF-8 -d "$t/classes" $(find "$gen" -name '*.java')

# Robolectric finds the app's resources through this file on the test class path.
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lanrovik.kaitomm.care
EOF
