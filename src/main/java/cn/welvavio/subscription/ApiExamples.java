/*
 * Builds a runnable snippet that POSTs the given JSON body to a URL, written in Python,
 * JavaScript, Java or C++ with libcurl. The language index picks the snippet, and quote turns the
 * URL and body into string literals that each of these languages accepts.
 */
package cn.welvavio.subscription;

import org.json.JSONObject;

final class ApiExamples {
    /**
     * language 0 is Python, 1 JavaScript, 2 Java; any other value, negative ones included, gives
     * C++.
     */
    static String generate(int language, String url, JSONObject body) {
        final String json = body.toString();
        // Quoted once and reused by every snippet that needs the body as a string literal.
        final String quotedJson = quote(json);
        switch (language) {
            case 0:
                return "import json, urllib.request\n\npayload = json.loads(" + quotedJson + ")\nrequest = urllib.request.Request(\n    " + quote(url) + ",\n    data=json.dumps(payload).encode(),\n    headers={'Content-Type': 'application/json'},\n    method='POST'\n)\nwith urllib.request.urlopen(request) as response:\n    print(response.read().decode())";
            case 1:
                // The raw JSON is embedded unquoted because JSON text is also a valid JavaScript
                // object expression.
                return "const response = await fetch(" + quote(url) + ", {\n  method: 'POST',\n  headers: {'Content-Type': 'application/json'},\n  body: JSON.stringify(" + json + ")\n});\nconsole.log(await response.json());";
            case 2:
                return "import java.net.URI;\nimport java.net.http.*;\n\nclass Publish {\n  public static void main(String[] args) throws Exception {\n    var request = HttpRequest.newBuilder(URI.create(" + quote(url) + "))\n      .header(\"Content-Type\", \"application/json\")\n      .POST(HttpRequest.BodyPublishers.ofString(" + quotedJson + "))\n      .build();\n    System.out.println(HttpClient.newHttpClient()\n      .send(request, HttpResponse.BodyHandlers.ofString()).body());\n  }\n}";
            default:
                return "#include <curl/curl.h>\n\nint main() {\n  curl_global_init(CURL_GLOBAL_DEFAULT);\n  CURL* c = curl_easy_init();\n  if (!c) return 1;\n  auto* headers = curl_slist_append(nullptr, \"Content-Type: application/json\");\n  curl_easy_setopt(c, CURLOPT_URL, " + quote(url) + ");\n  curl_easy_setopt(c, CURLOPT_HTTPHEADER, headers);\n  curl_easy_setopt(c, CURLOPT_POSTFIELDS, " + quotedJson + ");\n  auto result = curl_easy_perform(c);\n  curl_slist_free_all(headers);\n  curl_easy_cleanup(c);\n  curl_global_cleanup();\n  return result == CURLE_OK ? 0 : 1;\n}";
        }
    }

    /**
     * A string literal for the snippets. Android's JSONObject.quote escapes "/" as "\/", which
     * Java rejects and Python keeps as a backslash, so that escape is undone.
     */
    static String quote(String value) {
        // For the value a/b the result is "a/b", surrounding quotes included, rather than "a\/b".
        return JSONObject.quote(value).replace("\\/", "/");
    }
}
