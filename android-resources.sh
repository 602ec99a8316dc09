#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the classes of each AAR that copy-dependencies put in
# target/aars, then has aapt build R and target/resources.ap_ from the app's resources and theirs.
set -eu
cd "$(dirname "$0")"
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
resdirs=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -qqo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || [ $? -eq 11 ]
  # Robolectric's own AARs belong on the test class path only.
  case "$name" in
    androidx.test*) out="$target/test-classes" ;;
    *) out="$target/classes" ;;
  esac
  [ -f "$dir/classes.jar" ] && { unzip -qqo "$dir/classes.jar" -x 'META-INF/*' -d "$out" 2>/dev/null || [ $? -eq 11 ]; }
  case "$name" in androidx.*) continue ;; esac
  if [ -d "$dir/res" ]; then
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  ${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$target/generated-sources/r" -name R.java)
