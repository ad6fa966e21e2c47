# Stands in for OpenAI's chat-completions API, POST /v1/chat/completions, as called by
# src/main/java/app/velletra/Ai.kt (tag one merchant) and agents/OpenAiLlm.kt (the agents' tool loop).
#
# Usage: python3 stubs/openai.py --port 0 --key sk-test
#   prints "listening on PORT"; the app's chat URL becomes http://127.0.0.1:PORT/v1/chat/completions
#
# Every answer is worked out from the request; nothing is canned:
#   - Authorization must be "Bearer <--key>", else 401 with an OpenAI-shaped error body.
#   - tools offered and no tool result since the last user message (or tool_choice "required"):
#     calls the offered tool whose name and description share most words with that message, with
#     the schema's required arguments filled from the message (option words, numbers, dates, the
#     words left over), finish_reason "tool_calls".
#   - tool results present: a short text summing up the first rows of each result (wrapped in <p>
#     when the system prompt asks for HTML; cut to N words when the user says "under N words").
#   - no tools, system prompt "... one word from this list: A, B, C.": one word of that list, chosen
#     from the merchant in the user message by keyword, falling back to Other/Misc or the last word.
#   - no tools and no such list (Team.kt reviews a headline): "Sentiment | Impact | why", read from the
#     user message's own words (rise/win/deal... against cut/fall/outage...; money and rules words
#     make the impact High, other such words Medium, none Low), the why naming the words it went by.
#   - usage carries prompt_tokens, completion_tokens, total_tokens (about 4 characters a token).
import datetime
import html
import json
import re
import time
import uuid

import serve

STOP = set("""a about after all am an and any are as at be been but by can could did do does for from
get give had has have how i if in into is it its me more most much my no not now of on or our out
please show so some than that the their them then there these this to too up us was we were what
when where which who why will with would you your set tell find list make want let one short write
reply exactly under word""".split())
KEEP_S = {"news", "always", "this", "its", "us", "yes", "plus", "bus"}
DATE = re.compile(r"\d{4}-\d{2}-\d{2}")

# Merchant words -> category word, used only when that category is in the list the prompt offers.
KEYWORDS = {
    "Groceries": "bigbasket blinkit zepto instamart dmart grocer grocery jiomart kirana supermarket freshmart nature",
    "Food": "swiggy zomato restaurant cafe coffee starbucks dominos pizza kfc mcdonald biryani eatfit chaayos hotel bakery",
    "Fuel": "hpcl bpcl indianoil iocl petrol fuel shell nayara diesel",
    "Transport": "uber ola rapido metro irctc redbus railway cab taxi indigo airindia makemytrip fastag parking",
    "Subscription": "netflix spotify hotstar prime youtube apple icloud google adobe subscription sonyliv zee5",
    "Bills": "airtel jio vodafone electricity bescom tneb water gas broadband recharge postpaid bill insurance",
    "Shopping": "amazon flipkart myntra ajio nykaa meesho croma reliance decathlon ikea tatacliq mall",
    "Health": "apollo pharmacy medplus 1mg netmeds hospital clinic diagnostic pharmeasy practo lab",
    "Vehicle": "service tyre motors garage carwash honda maruti hyundai hero bajaj tvs",
    "People": "transfer friend",
}


def stem(w):
    w = re.sub(r"'s$", "", w.lower())
    return w[:-1] if len(w) > 3 and w.endswith("s") and not w.endswith("ss") and w not in KEEP_S else w


def words(text):
    return re.findall(r"\[[A-Z]+_[A-Z0-9]+\]|[A-Za-z][\w'-]*|\d[\d,]*(?:\.\d+)?", text or "")


def text_of(m):
    c = m.get("content")
    if isinstance(c, list):  # content given as parts
        return " ".join(p.get("text", "") for p in c if isinstance(p, dict))
    return c if isinstance(c, str) else ""


def tool_words(fn, name_only=False):
    text = fn.get("name", "").replace("_", " ") + ("" if name_only else " " + fn.get("description", ""))
    return {stem(w) for w in words(text)} - STOP


def pick_tool(tools, user_text):
    """Most words shared with the user's message; words of the tool's name count twice."""
    said = {stem(w) for w in words(user_text)} - STOP
    fns = [t.get("function", {}) for t in tools if isinstance(t, dict)]
    return max(fns, key=lambda fn: len(said & tool_words(fn)) + len(said & tool_words(fn, True)))  # ties: first


def build_args(fn, user_text):
    schema = fn.get("parameters") or {}
    props = schema.get("properties") or {}
    said = words(DATE.sub(" ", user_text))
    said_low = {w.lower() for w in said}
    nums = [float(w.replace(",", "")) for w in said if w[0].isdigit()]
    known = tool_words(fn)
    left = [w for w in said if not w[0].isdigit() and stem(w) not in STOP and stem(w) not in known]
    free = [" ".join(left) or user_text.strip()]  # the first free-text string gets the leftover words
    out = {}
    for name in schema.get("required") or []:
        spec = props.get(name) or {}
        kind, desc = spec.get("type", "string"), spec.get("description", "")
        options = spec.get("enum") or ([o.strip() for o in desc.split("|")] if "|" in desc else None)
        if options:
            out[name] = next((o for o in options if str(o).lower() in said_low), options[0])
        elif kind in ("number", "integer"):
            n = nums.pop(0) if nums else 10.0
            out[name] = int(n) if kind == "integer" else n
        elif kind == "boolean":
            out[name] = False
        elif kind == "array":
            out[name] = []
        elif kind == "object":
            out[name] = {}
        elif "YYYY-MM-DD" in desc or spec.get("format") == "date":
            found = DATE.search(user_text)
            out[name] = found.group(0) if found else (datetime.date.today() + datetime.timedelta(days=90)).isoformat()
        else:
            out[name] = free.pop(0) if free else user_text.strip()
    return out


def fields(row):
    if not isinstance(row, dict):
        return str(row)
    items = [(k, v) for k, v in row.items() if not isinstance(v, (dict, list))][:4]
    return ", ".join("%s %s" % (k.replace("_", " "), v) for k, v in items)


def summarise(name, content):
    label = name.replace("_", " ")
    try:
        v = json.loads(content)
    except ValueError:
        return "%s: %s." % (label, content.strip()[:160])
    if isinstance(v, dict) and "error" in v:
        return "%s failed: %s." % (label, v["error"])
    rows = v if isinstance(v, list) else [v]
    if not rows or rows == [{}]:
        return "%s: nothing found." % label
    more = " (and %d more)" % (len(rows) - 3) if len(rows) > 3 else ""
    return "%s: %s%s." % (label, "; ".join(fields(r) for r in rows[:3]), more)


def categorise(merchant, options):
    low = merchant.lower()
    compact = re.sub(r"[^a-z0-9]", "", low)
    tokens = re.findall(r"[a-z0-9]+", low)
    by_low = {o.lower(): o for o in options}
    for o in options:  # the merchant already names a category
        if re.search(r"\b%s\b" % re.escape(o.lower()), low):
            return o
    for cat, keys in KEYWORDS.items():
        hit = any(t.startswith(k) for t in tokens for k in keys.split()) or \
            any(len(k) >= 6 and k in compact for k in keys.split())  # "INDIANOIL", "BIGBASKETBLR"
        if cat.lower() in by_low and hit:
            return by_low[cat.lower()]
    for fallback in ("other", "others", "misc", "miscellaneous"):
        if fallback in by_low:
            return by_low[fallback]
    return options[-1]


UP = {stem(w) for w in """rise gain jump surge soar record profit beat win deal contract order upgrade growth higher
launch expand open restored approval""".split()}
DOWN = {stem(w) for w in """fall drop slump loss cut trim revise penalty fine probe fraud downgrade miss lower delay
default outage ban levy unable""".split()}
WEIGHTY = {stem(w) for w in """result earnings profit loss deal contract order penalty fine probe fraud rbi sebi merger
acquisition default ban""".split()}


def review(text):
    said = [w for w in words(text) if not w[0].isdigit()]
    up = [w for w in said if stem(w) in UP]
    down = [w for w in said if stem(w) in DOWN]
    weight = [w for w in said if stem(w) in WEIGHTY]
    mood = "Positive" if len(up) > len(down) else "Negative" if len(down) > len(up) else "Neutral"
    impact = "High" if weight else "Medium" if up or down else "Low"
    hits = list(dict.fromkeys(w.lower() for w in up + down + weight))
    why = "Going by %s." % ", ".join('"%s"' % w for w in hits) if hits else "Nothing in it points either way."
    return "%s | %s | %s" % (mood, impact, why)


def reply(req):
    """The assistant message and finish_reason for one request."""
    msgs = [m for m in req["messages"] if isinstance(m, dict)]
    system = " ".join(text_of(m) for m in msgs if m.get("role") in ("system", "developer"))
    last = max((i for i, m in enumerate(msgs) if m.get("role") == "user"), default=-1)
    user_text = text_of(msgs[last]) if last >= 0 else ""
    after = msgs[last + 1:]
    results = [m for m in after if m.get("role") == "tool"]
    tools = [t for t in req.get("tools") or [] if isinstance(t, dict) and t.get("function")]
    choice = req.get("tool_choice", "auto")

    if tools and choice != "none" and (choice == "required" or isinstance(choice, dict) or not results):
        named = choice.get("function", {}).get("name") if isinstance(choice, dict) else None
        fn = next((t["function"] for t in tools if t["function"].get("name") == named), None) or pick_tool(tools, user_text)
        call = {"id": "call_" + uuid.uuid4().hex[:24], "type": "function",
                "function": {"name": fn.get("name"), "arguments": json.dumps(build_args(fn, user_text))}}
        return {"role": "assistant", "content": None, "tool_calls": [call], "refusal": None}, "tool_calls"

    if results:
        names = {c.get("id"): c.get("function", {}).get("name", "tool")
                 for m in after for c in (m.get("tool_calls") or []) if isinstance(c, dict)}
        text = " ".join(summarise(names.get(m.get("tool_call_id"), "tool"), text_of(m)) for m in results)
        cap = re.search(r"under (\d+) words", user_text, re.I)
        if cap:
            text = " ".join(text.split()[:int(cap.group(1))])
        if re.search(r"(?<![Nn]o )HTML", system):
            text = "<p>%s</p>" % html.escape(text, quote=False)
    else:
        offered = re.search(r"from this list:\s*([^\n]+)", system)
        if offered:
            options = [o.strip(" .") for o in offered.group(1).split(",") if o.strip(" .")]
            merchant = user_text.split("Merchant:", 1)[-1].strip()
            text = categorise(merchant, options)
        else:
            text = review(user_text)
    return {"role": "assistant", "content": text, "refusal": None}, "stop"


def error(h, code, message, kind="invalid_request_error", err_code=None):
    h.send(code, {"error": {"message": message, "type": kind, "param": None, "code": err_code}})


class Handler(serve.Handler):
    def do_GET(self):
        error(self, 404, "Invalid URL (GET %s)" % self.path)

    def do_POST(self):
        if self.path.split("?")[0] != "/v1/chat/completions":
            return error(self, 404, "Invalid URL (POST %s)" % self.path)
        key = self.bearer()
        if key != ACCEPTED:
            msg = ("You didn't provide an API key." if not key
                   else "Incorrect API key provided: %s***%s." % (key[:3], key[-2:]))
            return error(self, 401, msg, err_code="invalid_api_key")
        req = self.body_json()
        if not isinstance(req, dict):
            return error(self, 400, "We could not parse the JSON body of your request.")
        if not req.get("model"):
            return error(self, 400, "you must provide a model parameter")
        if not isinstance(req.get("messages"), list) or not req["messages"]:
            return error(self, 400, "'messages' must be a non-empty array.", err_code="invalid_value")
        msg, finish = reply(req)
        p_tok = max(1, len(json.dumps(req.get("messages")) + json.dumps(req.get("tools", []))) // 4)
        c_tok = max(1, len(json.dumps(msg)) // 4)
        self.send(200, {
            "id": "chatcmpl-" + uuid.uuid4().hex[:24], "object": "chat.completion",
            "created": int(time.time()), "model": req["model"],
            "choices": [{"index": 0, "message": msg, "finish_reason": finish}],
            "usage": {"prompt_tokens": p_tok, "completion_tokens": c_tok, "total_tokens": p_tok + c_tok},
        })


if __name__ == "__main__":
    a = serve.args("Stand-in for OpenAI chat completions", ("--key", "the one API key accepted"))
    ACCEPTED = a.key
    serve.run(Handler, a.port)
