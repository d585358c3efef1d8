#!/usr/bin/env bash
# Unpacks each AAR that maven-dependency-plugin copied, puts its classes beside the app's own, and
# makes R for the app and every library package with Debian's aapt (run by antrun in generate-sources).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=${1:-$root/target}
aars=$out/aar
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"

unpack() { # aar, folder its classes go to
    local dir=${1%.aar}
    if [ ! -d "$dir" ] || [ "$1" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
        touch "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
    done
    return 0
}

res=() extra=() assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
for aar in "$aars"/*.aar; do
    unpack "$aar" "$out/classes"
    dir=${aar%.aar}
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    extra+=("$pkg")
done
for aar in "$aars"/test/*.aar; do
    unpack "$aar" "$out/test-classes"
done

aapt package -f -m --auto-add-overlay \
    -J "$out/generated-sources/r" \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${extra[*]}")" \
    -F "$out/resources.ap_"
