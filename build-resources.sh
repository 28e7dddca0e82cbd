#!/usr/bin/env bash
# Unpacks the app's AARs onto the class path and runs aapt over the app's and the AARs' resources
# (and the app's assets),
# writing unnamed.R and each library's R into <build dir>/generated-sources/r and
# <build dir>/resources.ap_ (the build dir is the first argument, target by default). The second
# argument is the flavour, the app's feature_name (btwinTraining by default).
set -euo pipefail
cd "$(dirname "$0")"
t=${1:-target}
mkdir -p $t/flavour-res/values
printf '<resources>\n    <string name="feature_name" translatable="false">%s</string>\n</resources>\n' "${2:-btwinTraining}" \
  > $t/flavour-res/values/feature_name.xml
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar-unpacked
res=() pkgs=()
unpack() { # aar, class destination
  local aar=$1 dest=$2 dir=$t/aar-unpacked/$(basename "$1" .aar)
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
for aar in $t/dep-aars/*.aar; do unpack "$aar" $t/classes; done
saved_res=("${res[@]}") saved_pkgs=("${pkgs[@]}")
for aar in $t/dep-test-aars/*.aar; do [ -f $t/dep-aars/$(basename "$aar") ] || unpack "$aar" $t/test-classes; done
res=("${saved_res[@]}") pkgs=("${saved_pkgs[@]}")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r --custom-package unnamed \
  ${extra:+--extra-packages "$extra"} -M src/main/AndroidManifest.xml -S src/main/res -S $t/flavour-res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
