#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to target/aar: their classes go into
# target/classes (androidx.test ones into target/aar-test-classes, on the test class path), and aapt compiles their res/
# with the app's into target/resources.ap_ and the R classes under target/generated-sources/r.
set -euo pipefail
FRAMEWORK_RES="$1"
T=target
mkdir -p $T/classes $T/aar-test-classes $T/generated-sources/r $T/aar/x
RES_ARGS=(-S src/main/res)
PACKAGES=()
for kind in main test; do
  dest=$T/classes; [ $kind = test ] && dest=$T/aar-test-classes
  for aar in $T/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$T/aar/x/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qqo "$jar" -d "$dest"
    done
    if [ $kind = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      RES_ARGS+=(-S "$dir/res")
    fi
    if [ $kind = main ] && [ -s "$dir/R.txt" ]; then
      PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" "${RES_ARGS[@]}" \
  ${EXTRA:+--extra-packages "$EXTRA"} -J $T/generated-sources/r -F $T/resources.ap_
