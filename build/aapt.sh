#!/usr/bin/env bash
# Android resources for the Maven build: Maven puts no AAR on a class path, so each AAR that
# maven-dependency-plugin copied to target/aars gives its classes.jar to target/classes (test-only
# ones to target/test-classes) and its res/ to Debian's aapt, which compiles it with the app's
# res into target/aapt/resources.apk and writes the libraries' R classes to target/aapt/gen.
# The app's own R.java is hand-written: aapt's copy is kept out and must agree with it.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aapt
rm -rf "$out"; mkdir -p "$out/gen" target/classes target/test-classes
res_args=(); pkgs=()
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$out/aar/$name"; mkdir -p "$dir"
  unzip -qo "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  if [ -f "$dir/classes.jar" ]; then unzip -qqo "$dir/classes.jar" -x 'META-INF/*' -d target/classes; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know the <id name="x"/> shorthand.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in target/test-aars/*.aar; do unzip -p "$aar" classes.jar > "$out/test.jar"; unzip -qqo "$out/test.jar" -x 'META-INF/*' -d target/test-classes; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$out/gen" -F "$out/resources.apk" --output-text-symbols "$out"
app_r=$out/gen/com/nornenor/endpointlite/R.java
mv "$app_r" "$out/R.generated.java"
# Every name that both R classes hold must carry the same id.
awk '/static final class/ { type = $5 } /public static int/ { sub(";", "", $6); print type "/" $4, tolower($6) }' \
  src/main/java/com/nornenor/endpointlite/R.java | sort > "$out/R.hand.txt"
awk '$1 == "int" { print $2 "/" $3, tolower($4) }' "$out/R.txt" | sort > "$out/R.aapt.txt"
diff=$(join "$out/R.hand.txt" "$out/R.aapt.txt" | awk '$2 != $3')
if [ -n "$diff" ]; then echo "R.java disagrees with aapt (name, R.java, aapt):"; echo "$diff"; exit 1; fi
