#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the support library AARs, runs aapt for R and the
# resource apk, and builds libnative-lib.so from src/main/cpp and the network stand-in in stubs/.
set -euo pipefail
T=target
mkdir -p $T/classes $T/generated-sources/r $T/aar
res=() pkgs=()
for aar in $T/aar/*.aar; do
    d=${aar%.aar}
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && (cd "$d" && "$JDK_HOME/bin/jar" xf "../$(basename "$aar")")
        [ ! -f "$d/classes.jar" ] || (cd $T/classes && "$JDK_HOME/bin/jar" xf "../../$d/classes.jar")
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
g++ -O2 -shared -fPIC -pthread -I"$JDK_HOME/include" -I"$JDK_HOME/include/linux" \
    src/main/cpp/*.cpp $(ls stubs/*.cpp 2>/dev/null) -o $T/libnative-lib.so
