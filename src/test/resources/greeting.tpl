Hello ${name}!
<%{ for (item in items.split(',')) %>  - ${trim(item)}
<%}%><% def count = items.split(',').length %>${count} items for ${htmlEncode(name)}.
