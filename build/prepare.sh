#!/usr/bin/env bash
# Puts the support library AARs on the class path (Maven leaves AARs off it) and builds the
# app's resources with Debian's aapt into R classes and target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    unzip -qo "$aar" -d "$dir"
    out="$T/classes"
    case "$name" in androidx.test*) out="$T/test-classes" ;; esac
    if [ -f "$dir/classes.jar" ]; then
        # exit code 11: a classes.jar with nothing but META-INF
        unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]
    fi
    case "$name" in androidx.test*) continue ;; esac
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A src/main/assets ${extra:+--extra-packages "$extra"} \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
